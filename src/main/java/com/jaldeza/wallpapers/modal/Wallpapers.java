/*
 * Carries one wallpaper's fields as strings, numbers included, just as the backend sends them. It
 * is Serializable so that WallpaperAdapter can put a whole instance into an Intent extra.
 * is_favorite is the only field with a setter, so it is the only one that can change after Gson
 * fills the object.
 */
package com.jaldeza.wallpapers.modal;

import java.io.Serializable;

/**
 * One wallpaper as the backend lists it. Gson fills the fields by their JSON keys.
 */
public class Wallpapers implements Serializable {

    private String wallpaper_id;
    private String title;
    private String uploaded_by;
    private String description;
    private String src;
    private String downloads;
    private String size;
    private String dimensions;
    private String category;
    private String legal_info;
    /**
     * Holds "1" for a favourite. WallpaperAdapter treats every other value, null included, as not
     * a favourite.
     */
    private String is_favorite;

    public String getWallpaper_id() {
        return wallpaper_id;
    }

    public String getTitle() {
        return title;
    }

    public String getUploaded_by() {
        return uploaded_by;
    }

    public String getDescription() {
        return description;
    }

    public String getSrc() {
        return src;
    }

    public String getDownloads() {
        return downloads;
    }

    public String getSize() {
        return size;
    }

    public String getDimensions() {
        return dimensions;
    }

    public String getCategory() {
        return category;
    }

    public String getLegal_info() {
        return legal_info;
    }

    public String getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(String is_favorite) {
        this.is_favorite = is_favorite;
    }
}
