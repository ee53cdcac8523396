// Stand-in for drag-sort-listview's com.mobeta.android.dslv.DragSortListView (not served by Maven Central).
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list the archive, SJA and IA screens show their rows in (inflated from XML). */
public class DragSortListView extends ListView {
    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
