/*
 * Supplies the tag views for a FlowTagLayout, each a CheckedTextView built in code instead of
 * inflated from XML. getView stores the item's title in the view's tag, and the overridden
 * setChecked reads that tag back to add or drop the check-mark prefix, so the layout can toggle a
 * tag without calling the adapter again. The background and text colour follow the checked state
 * through state lists, while the text itself is set by hand.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of a FlowTagLayout. Each item is shown as a rounded tag: outlined when not chosen, filled
 * with a check mark when chosen. HSEQTagEntity items show their title, others their toString().
 */
public class TagAdapter<T> extends BaseAdapter {

    /**
     * Fill of chosen tags and border of every tag, so a tag's outline colour stays the same when
     * it is toggled.
     */
    private static final int COLOR_ACCENT = Color.rgb(0x1F, 0x4E, 0x79);
    /**
     * Text colour of unchosen tags only; chosen tags switch to white through the ColorStateList
     * below.
     */
    private static final int COLOR_TEXT = Color.rgb(0x33, 0x33, 0x33);

    private final Context context;
    /**
     * Position in this list is both the adapter position and the item id.
     */
    private final List<T> items = new ArrayList<T>();

    public TagAdapter(Context context) {
        this.context = context;
    }

    /** Adds the items after the present ones and refreshes the layout. */
    public void onlyAddAll(List<T> data) {
        // Duplicates are kept, so adding the same item twice shows two tags; existing positions
        // never move because items are only appended.
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Stable only because items are appended, never inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView : createTagView();
        T item = items.get(position);
        String title = item instanceof HSEQTagEntity ? ((HSEQTagEntity) item).getTitle() : String.valueOf(item);
        view.setTag(title);
        view.setText(view.isChecked() ? "\u2713 " + title : title);
        return view;
    }

    private CheckedTextView createTagView() {
        final CheckedTextView view = new CheckedTextView(context) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                Object title = getTag();
                // The tag is null until getView has run, so a setChecked call made during
                // construction only changes the state and leaves the text alone.
                if (title != null) {
                    setText(checked ? "\u2713 " + title : title.toString());
                }
            }
        };
        // Converts dp to px: at density 2.0 the padding is 24 px across and 12 px up and down.
        float density = context.getResources().getDisplayMetrics().density;
        int padH = Math.round(12 * density);
        int padV = Math.round(6 * density);
        view.setPadding(padH, padV, padH, padV);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(16 * density);
        normal.setColor(Color.WHITE);
        // round(density) is 0 below density 0.5, so max keeps the border at least 1 px wide.
        normal.setStroke(Math.max(1, Math.round(density)), COLOR_ACCENT);
        GradientDrawable checked = new GradientDrawable();
        checked.setCornerRadius(16 * density);
        checked.setColor(COLOR_ACCENT);
        // Same width as the unchosen border, so toggling does not change the tag's size.
        checked.setStroke(Math.max(1, Math.round(density)), COLOR_ACCENT);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable takes the first matching entry; the empty state set matches
        // everything, so it must come after the checked entry.
        background.addState(new int[]{android.R.attr.state_checked}, checked);
        background.addState(new int[0], normal);
        view.setBackground(background);
        // Same first-match order: the checked colour is listed before the catch-all {}.
        view.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Color.WHITE, COLOR_TEXT}));
        return view;
    }
}
