package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * One news item, stored by the server's eventId. read and sent are local: read is 1 once it was
 * opened, sent is 1 once that read was tracked on the server.
 */
@Table(name = "Event")
public class Event extends Model {

    @Column(name = "eventId")
    public String eventId;

    @Column(name = "titleEn")
    public String titleEn;

    @Column(name = "titleNo")
    public String titleNo;

    @Column(name = "contentEn")
    public String contentEn;

    @Column(name = "contentNo")
    public String contentNo;

    @Column(name = "startDate")
    public Date startDate;

    @Column(name = "photoThumb")
    public String photoThumb;

    @Column(name = "photoDevice")
    public String photoDevice;

    @Column(name = "photoOriginal")
    public String photoOriginal;

    @Column(name = "photogalleryId")
    public String photogalleryId;

    @Column(name = "read")
    public int read;

    @Column(name = "sent")
    public int sent;

    public Event() {
        super();
    }

    /** The Norwegian title for "no", else the English one; the other language when that is empty. */
    public String getTitle(String lang) {
        return pick(lang, titleEn, titleNo);
    }

    /** The Norwegian text for "no", else the English one; the other language when that is empty. */
    public String getContent(String lang) {
        return pick(lang, contentEn, contentNo);
    }

    private static String pick(String lang, String en, String no) {
        String first = "no".equals(lang) ? no : en;
        String second = "no".equals(lang) ? en : no;
        if (first != null && first.length() > 0) {
            return first;
        }
        return second != null ? second : "";
    }
}
