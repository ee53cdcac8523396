// Stand-in for UITableView's br.com.dina.ui.widget.UITableView (the library is not served by Maven Central).
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.Item;

/** A vertical table of rows (title, summary); {@link #commit()} builds them, a tap reports the row index. */
public class UITableView extends LinearLayout {

    public interface ClickListener {
        void onClick(int index);
    }

    private final List<Item> items = new ArrayList<Item>();
    private ClickListener clickListener;

    public UITableView(Context context) {
        this(context, null);
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /** (Re)builds one row per added item, with a thin line between rows. */
    public void commit() {
        removeAllViews();
        int pad = dp(12);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            Item item = items.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            // Rows are plain white views with fixed text sizes and colors, unlike the library,
            // which builds rows from its own layouts with rounded grouped backgrounds.
            row.setBackgroundColor(Color.WHITE);
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            title.setTextColor(Color.BLACK);
            row.addView(title);
            if (item.getSummary() != null) {
                TextView summary = new TextView(getContext());
                summary.setText(item.getSummary());
                summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                summary.setTextColor(Color.GRAY);
                row.addView(summary);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(index);
                    }
                }
            });
            if (i > 0) {
                View line = new View(getContext());
                line.setBackgroundColor(Color.LTGRAY);
                addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public int getCount() {
        return items.size();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
