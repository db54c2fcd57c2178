package com.pelverel.tv.models;

/**
 * One video of a grid. The grid reads only its title, its image and the wishlist_id slot (for a
 * live video, its stream URL), so only those are kept.
 */
public class SingleItemModel {
    private String title, default_image, wishlist_id;

    /**
     * Takes all eight fields of a grid item but keeps three. The other five arguments are dropped
     * and cannot be read back.
     */
    public SingleItemModel(String admin_video_id, String category_id, String sub_category_id, String title,
                           String description, String default_image, String watch_count, String wishlist_id) {
        this.title = title;
        this.default_image = default_image;
        this.wishlist_id = wishlist_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDefault_image() {
        return default_image;
    }

    public String getWishlist_id() {
        return wishlist_id;
    }
}
