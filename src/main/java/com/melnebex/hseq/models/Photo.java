/*
 * ActiveAndroid table row for one gallery photo, linked to its gallery by the same photogalleryId
 * string that Event holds, with a title, two image URLs and a creation date.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * One photo of a news photo gallery, stored by the server's photoId.
 */
@Table(name = "Photo")
public class Photo extends Model {

    @Column(name = "photoId")
    public String photoId;

    @Column(name = "photogalleryId")
    public String photogalleryId;

    @Column(name = "title")
    public String title;

    @Column(name = "deviceUrl")
    public String deviceUrl;

    @Column(name = "originalUrl")
    public String originalUrl;

    @Column(name = "creationDate")
    public Date creationDate;

    /**
     * No-argument constructor that ActiveAndroid uses to create rows.
     */
    public Photo() {
        super();
    }
}
