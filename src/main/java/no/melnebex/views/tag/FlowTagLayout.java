/*
 * Builds one child view per adapter item and places them in wrapping rows, keeping the selected
 * positions in a sparse array keyed by position. An observer on the adapter rebuilds all children
 * and the selection whenever the data changes. In a checked mode a tap runs toggle, which updates
 * that array, each child's selected and checked state and the flag of HSEQTagEntity items, then
 * calls the listener. onMeasure and onLayout share one wrapping rule and spacing, so the rows
 * drawn match the size reported.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children (one per adapter item) left to right in rows that wrap at the layout's width.
 * In single or multiple checked mode a tap toggles a tag, and the OnTagSelectListener gets the
 * selected positions. HSEQTagEntity items with checked = true start selected.
 */
public class FlowTagLayout extends ViewGroup {

    public static final int FLOW_TAG_CHECKED_NONE = 0;
    public static final int FLOW_TAG_CHECKED_SINGLE = 1;
    public static final int FLOW_TAG_CHECKED_MULTI = 2;

    private int tagCheckMode = FLOW_TAG_CHECKED_NONE;
    private ListAdapter adapter;
    private DataSetObserver observer;
    private OnTagSelectListener onTagSelectListener;
    private final SparseBooleanArray selected = new SparseBooleanArray();
    /**
     * Gap in pixels, 6 dp scaled by display density (12 at density 2), used both between tags in a
     * row and between rows.
     */
    private final int spacing;

    public FlowTagLayout(Context context) {
        this(context, null);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = Math.round(6 * context.getResources().getDisplayMetrics().density);
    }

    /** 0 = no selection, 1 = single choice, 2 = multiple choice. */
    public void setTagCheckedMode(int mode) {
        // Rebuilds at once, so the selection is read again from the entities under the new mode.
        tagCheckMode = mode;
        if (adapter != null) {
            reloadData();
        }
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        onTagSelectListener = listener;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter newAdapter) {
        // Detaching the old observer stops a replaced adapter from still rebuilding this layout.
        if (adapter != null && observer != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    reloadData();
                }

                @Override
                public void onInvalidated() {
                    reloadData();
                }
            };
            adapter.registerDataSetObserver(observer);
        }
        // Runs with a null adapter too, which just empties the layout.
        reloadData();
    }

    /** Positions of the selected tags, ascending. */
    public List<Integer> getSelectedPositions() {
        List<Integer> list = new ArrayList<Integer>();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (selected.get(i)) {
                    list.add(i);
                }
            }
        }
        return list;
    }

    /** Rebuilds one child per adapter item, taking the selection from checked entities. */
    private void reloadData() {
        removeAllViews();
        selected.clear();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // In single mode only the first checked entity is taken, since the selection is no
            // longer empty after it: items 1 and 3 checked give only 1 selected.
            if (tagCheckMode != FLOW_TAG_CHECKED_NONE && item instanceof HSEQTagEntity
                    && ((HSEQTagEntity) item).isChecked()
                    && (tagCheckMode == FLOW_TAG_CHECKED_MULTI || getSelectedPositions().isEmpty())) {
                selected.put(i, true);
            }
            // Each item gets a fresh view, with no recycled view passed in, and each click
            // listener captures its own position.
            View child = adapter.getView(i, null, this);
            applyState(child, selected.get(i));
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position);
                }
            });
            addView(child);
        }
    }

    private void toggle(int position) {
        if (tagCheckMode == FLOW_TAG_CHECKED_NONE) {
            return;
        }
        // In single mode the old choice is cleared first, and tapping the one already selected
        // leaves nothing selected.
        boolean nowSelected = !selected.get(position);
        if (tagCheckMode == FLOW_TAG_CHECKED_SINGLE) {
            selected.clear();
        }
        selected.put(position, nowSelected);
        // Writing the state back into the entities lets a later rebuild, such as after a data
        // change, keep the same selection.
        for (int i = 0; i < getChildCount(); i++) {
            boolean on = selected.get(i);
            applyState(getChildAt(i), on);
            Object item = adapter.getItem(i);
            if (item instanceof HSEQTagEntity) {
                ((HSEQTagEntity) item).setChecked(on);
            }
        }
        if (onTagSelectListener != null) {
            onTagSelectListener.onItemSelect(this, getSelectedPositions());
        }
    }

    private static void applyState(View child, boolean on) {
        child.setSelected(on);
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(on);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An unbounded width means a single row.
        int maxLine = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // A row wraps only when it already holds a child, so a tag wider than the row still
            // gets a row of its own. With room 300, spacing 12 and tags 100 wide, the row grows to
            // 100, then 212, and 212 + 12 + 100 = 324 > 300 starts a new row.
            if (lineWidth > 0 && lineWidth + spacing + w > maxLine) {
                widest = Math.max(widest, lineWidth);
                height += lineHeight + spacing;
                lineWidth = w;
                lineHeight = h;
            } else {
                lineWidth += (lineWidth > 0 ? spacing : 0) + w;
                lineHeight = Math.max(lineHeight, h);
            }
        }
        widest = Math.max(widest, lineWidth);
        // The last row is added here, since the loop adds a row only when it wraps.
        height += lineHeight;
        // An exact width is kept; otherwise the widest row plus padding is used, limited by the
        // spec.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x already includes the spacing after the previous tag, so this test matches the one
            // in onMeasure.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
