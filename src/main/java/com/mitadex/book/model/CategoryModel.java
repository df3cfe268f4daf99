/*
 * Pairs a display title with an id, and getTag returns that id, so the id doubles as the
 * category's tag.
 */
package com.mitadex.book.model;

public class CategoryModel {

    public String id;
    public String title;

    public CategoryModel(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return id;
    }
}
