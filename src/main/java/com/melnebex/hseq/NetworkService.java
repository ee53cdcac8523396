package com.melnebex.hseq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.utils.AppConfiguration;

/**
 * Talks to the news part of the backend. Each call downloads on its own thread and then, on the
 * main thread, stores what came back and calls its listener.
 */
public class NetworkService {

    public interface OnEventsDownloadedListener {
        void onSuccess(List<Event> events);

        void onError(String message);
    }

    public interface OnPhotogalleryDownloadedListener {
        void onSuccess(String photogalleryId);

        void onError(String message);
    }

    public interface TrackReadListener {
        void onSuccess();
    }

    private static final String TAG = "NetworkService";
    private static NetworkService instance;

    private NetworkService() {
    }

    public static synchronized NetworkService getInstance() {
        if (instance == null) {
            instance = new NetworkService();
        }
        return instance;
    }

    /**
     * Downloads the newest limit events (filter, when given, is passed on to the server), stores
     * them by eventId keeping the local read/sent flags, and hands the stored events over,
     * newest first as the server sends them.
     */
    public void downloadEvents(final String filter, final int limit, final OnEventsDownloadedListener listener, Context ctx) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=news/api/events&uid="
                            + encode(AppConfiguration.UID) + "&limit=" + limit
                            + (filter != null ? "&filter=" + encode(filter) : "");
                    final JsonArray items = JsonParser.parseString(new HttpsURLConnectionHelper().getData(url)).getAsJsonArray();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            List<Event> events;
                            try {
                                events = storeEvents(items);
                            } catch (Exception e) {
                                Log.e(TAG, "storing events failed", e);
                                listener.onError(message(e));
                                return;
                            }
                            listener.onSuccess(events);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "downloading events failed", e);
                    postError(main, e, listener, null);
                }
            }
        }, "NetworkService-events").start();
    }

    /** Downloads the photos of one gallery and stores them by photoId. */
    public void downloadPhotogallery(final OnPhotogalleryDownloadedListener listener, Context ctx, final String photogalleryId) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=news/api/gallery&uid="
                            + encode(AppConfiguration.UID) + "&id=" + encode(photogalleryId == null ? "" : photogalleryId);
                    final JsonArray items = JsonParser.parseString(new HttpsURLConnectionHelper().getData(url)).getAsJsonArray();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                storePhotos(items, photogalleryId);
                            } catch (Exception e) {
                                Log.e(TAG, "storing photos failed", e);
                                listener.onError(message(e));
                                return;
                            }
                            listener.onSuccess(photogalleryId);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "downloading gallery " + photogalleryId + " failed", e);
                    postError(main, e, null, listener);
                }
            }
        }, "NetworkService-gallery").start();
    }

    /** Tells the server this device read the event; the listener hears only of a confirmed read. */
    public void trackNewsRead(Context ctx, final String eventId, final TrackReadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = "uid=" + encode(AppConfiguration.UID) + "&hr_hash=" + encode(HttpsURLConnectionHelper.getKey())
                            + "&event_id=" + encode(eventId);
                    String reply = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=news/api/read", body);
                    JsonObject result = JsonParser.parseString(reply).getAsJsonObject();
                    if (result.has("success") && result.get("success").getAsBoolean()) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    } else {
                        Log.w(TAG, "read of event " + eventId + " not accepted: " + reply);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "tracking read of event " + eventId + " failed", e);
                }
            }
        }, "NetworkService-read").start();
    }

    private static List<Event> storeEvents(JsonArray items) {
        List<Event> events = new ArrayList<Event>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String eventId = text(item, "id");
            if (eventId == null) {
                continue;
            }
            Event event = new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
            if (event == null) {
                event = new Event();
                event.eventId = eventId;
            }
            event.titleEn = text(item, "title_en");
            event.titleNo = text(item, "title_no");
            event.contentEn = text(item, "content_en");
            event.contentNo = text(item, "content_no");
            event.startDate = date(text(item, "start_date"));
            event.photoThumb = text(item, "photo_thumb");
            event.photoDevice = text(item, "photo_device");
            event.photoOriginal = text(item, "photo_original");
            String galleryId = text(item, "photogallery_id");
            event.photogalleryId = galleryId != null ? galleryId : "";
            event.save();
            events.add(event);
        }
        return events;
    }

    private static void storePhotos(JsonArray items, String photogalleryId) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String photoId = text(item, "id");
            if (photoId == null) {
                continue;
            }
            Photo photo = new Select().from(Photo.class).where("photoId = ?", photoId).executeSingle();
            if (photo == null) {
                photo = new Photo();
                photo.photoId = photoId;
            }
            String galleryId = text(item, "photogallery_id");
            photo.photogalleryId = galleryId != null ? galleryId : photogalleryId;
            photo.title = text(item, "title");
            photo.deviceUrl = text(item, "device_url");
            photo.originalUrl = text(item, "original_url");
            photo.creationDate = date(text(item, "creation_date"));
            photo.save();
        }
    }

    private static void postError(Handler main, Exception e, final OnEventsDownloadedListener events,
                                  final OnPhotogalleryDownloadedListener gallery) {
        final String message = message(e);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (events != null) {
                    events.onError(message);
                } else {
                    gallery.onError(message);
                }
            }
        });
    }

    /** The member as text; null when it is missing, JSON null or empty. */
    private static String text(JsonObject item, String key) {
        JsonElement value = item.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        String text = value.getAsString();
        return text.length() > 0 ? text : null;
    }

    /** A server date ("yyyy-MM-dd HH:mm:ss"); now when it is missing or unreadable. */
    private static Date date(String text) {
        if (text != null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
            } catch (ParseException e) {
                Log.w(TAG, "bad date " + text);
            }
        }
        return new Date();
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
