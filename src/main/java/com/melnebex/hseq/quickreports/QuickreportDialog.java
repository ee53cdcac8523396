/*
 * Shows a title-less list of two form names, closes itself when one is tapped, and reports the
 * choice to a listener as a 1-based number.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.lakeside.R;

public class QuickreportDialog extends Dialog {

    private List<String> quickreports;
    private QuickreportListener listener;
    private Context context;

    /**
     * Must be set before the user taps an item, since the click handler calls it directly.
     */
    public void setListener(QuickreportListener listener) {
        this.listener = listener;
    }

    public QuickreportDialog(Context context) {
        super(context);
        this.context = context;
        // List order fixes the numbers: form1 is 1 and form2 is 2.
        quickreports = Arrays.asList(context.getString(R.string.form1), context.getString(R.string.form2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quickreport_dialog);
        ListView listView = (ListView) findViewById(R.id.listview);
        QuickReportsAdapter adapter = new QuickReportsAdapter(context, quickreports);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // Adds one to the 0-based position, so the first row gives 1.
                listener.onQuickreportSelected(position + 1);
            }
        });
    }

    public interface QuickreportListener {
        void onQuickreportSelected(int number);
    }
}
