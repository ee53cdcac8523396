// Stand-in for drag-sort-listview's cursor adapter, as the app's ReportDragSortCursorAdapter (not served by Maven Central).
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleCursorAdapter whose rows can be removed from what the list shows: {@link #remove(int)}
 * drops a list position and the positions after it shift down. A new cursor shows all its rows again.
 */
public class ReportDragSortCursorAdapter extends SimpleCursorAdapter {
    /** List position -> cursor position; null while no row is removed. */
    private List<Integer> mapping;

    public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /** Drops the row at this list position. */
    public void remove(int position) {
        if (mapping == null) {
            mapping = new ArrayList<Integer>();
            for (int i = 0; i < super.getCount(); i++) mapping.add(i);
        }
        if (position >= 0 && position < mapping.size()) {
            mapping.remove(position);
            notifyDataSetChanged();
        }
    }

    /** The cursor position shown at this list position. */
    public int getCursorPosition(int position) {
        return mapping == null ? position : mapping.get(position);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        mapping = null;
        return super.swapCursor(c);
    }

    @Override
    public int getCount() {
        return mapping == null ? super.getCount() : mapping.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(getCursorPosition(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(getCursorPosition(position), convertView, parent);
    }
}
