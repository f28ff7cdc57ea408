/*
 * Holds the id, display name and image URL of one category, read-only once Gson has filled the
 * fields. UploadActivity pairs the names with the ids through it.
 */
package com.jaldeza.wallpapers.modal;

/**
 * One wallpaper category as the backend lists it. Gson fills the fields by their JSON keys.
 */
public class Categories {

    private String category_id;
    private String category_name;
    private String category_image_url;

    public String getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getCategory_image_url() {
        return category_image_url;
    }
}
