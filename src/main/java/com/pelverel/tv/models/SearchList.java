package com.pelverel.tv.models;

/**
 * One video of the search results: its id, title and poster URL.
 */
public class SearchList {
    private String id, movie_name, movie_image;

    /**
     * Values are stored as given, null included. Nothing here checks, trims or changes them.
     */
    public SearchList(String id, String movie_name, String movie_image) {
        this.id = id;
        this.movie_name = movie_name;
        this.movie_image = movie_image;
    }

    public String getId() {
        return id;
    }

    public String getMovie_name() {
        return movie_name;
    }

    public String getMovie_image() {
        return movie_image;
    }
}
