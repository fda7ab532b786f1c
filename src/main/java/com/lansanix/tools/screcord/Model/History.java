package com.lansanix.tools.screcord.Model;

import org.litepal.crud.LitePalSupport;

/**
 * One saved recording: file name and path, the date in yyyy-MM-dd-HH-mm-ss, the duration in
 * seconds and the path of its PNG thumbnail.
 */
public class History extends LitePalSupport {
    /**
     * No setter: LitePal fills the id in on save(). Later saves get larger ids, and the history
     * lists order by id, newest first.
     */
    private long id;
    private String name;
    private String path;
    private String date;
    /**
     * Whole seconds, the same count TimerHelper.getTime() gives at the stop.
     */
    private int duration;
    private String thumbnail;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
