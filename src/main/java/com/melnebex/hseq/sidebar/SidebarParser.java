/*
 * Parses the side-menu XML resource on a background thread and reports to a listener on the main
 * thread. doInBackground walks the pull parser once, making a SidebarModule from each module start
 * tag in document order. Any failure, including a module without an id, gives null for the whole
 * file rather than a partial list. onPostExecute then calls parsingCompleted with the list, or
 * parsingFailed on null.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.Log;

import com.melnebex.hseq.models.SidebarModule;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.lakeside.R;

/**
 * Reads the side menu from res/xml/sidebar.xml off the main thread: one SidebarModule per
 * {@code <module id="..." title="@string/..."/>}, in file order.
 */
public class SidebarParser extends AsyncTask<Void, Void, List<SidebarModule>> {

    public interface SidebarParserListener {
        void parsingCompleted(List<SidebarModule> sidebarModules);

        void parsingFailed();
    }

    private final Context context;
    private final SidebarParserListener listener;

    public SidebarParser(Context context, SidebarParserListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Parses the file; MasterActivity also calls this directly when no sidebar was parsed yet. */
    @Override
    public List<SidebarModule> doInBackground(Void... params) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.sidebar);
        try {
            List<SidebarModule> modules = new ArrayList<SidebarModule>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "module".equals(parser.getName())) {
                    String id = parser.getAttributeValue(null, "id");
                    // A title written as a string resource reference yields its id here; a literal
                    // title yields 0 and is read as plain text instead.
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    String title = titleRes != 0 ? context.getString(titleRes) : parser.getAttributeValue(null, "title");
                    if (id == null) {
                        // Thrown inside the try, so it is logged and becomes a null result and
                        // parsingFailed.
                        throw new IllegalStateException("sidebar module without id");
                    }
                    // A module without a title is shown by its id.
                    modules.add(new SidebarModule(id, title != null ? title : id));
                }
            }
            return modules;
        } catch (Exception e) {
            Log.e("SidebarParser", "parsing sidebar.xml failed", e);
            return null;
        } finally {
            // Runs on success and failure alike, releasing the parser either way.
            parser.close();
        }
    }

    @Override
    protected void onPostExecute(List<SidebarModule> modules) {
        // Runs on the main thread, so the listener may touch views directly.
        if (modules != null) {
            listener.parsingCompleted(modules);
        } else {
            listener.parsingFailed();
        }
    }
}
