/*
 * Describes one page entry as delivered in the remote JSON list: ids, name, thumbnail and zip
 * references, size, tags, an optional linked Work, an order value and a type. It also carries
 * local state flags for lock, favorite and built-in, each with plain getters and setters.
 */
package com.mitadex.book.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RemotePageItem implements Serializable {
    /**
     * The class has an implicit no-arg constructor, so Gson runs this initializer and ratio stays
     * 1.0 when the JSON omits it.
     */
    public float ratio = 1.0f;
    public boolean lock = false; // 是否锁定
    public boolean favorite = false;
    /**
     * No setter here changes it; only JSON or direct field access does.
     */
    public boolean buildIn = false;

    /**
     * Named as in the JSON, and exposed through getRawId.
     */
    public String _id;
    public String name;
    public String thumb;
    public String zip;
    public int width;
    public int height;
    public ArrayList<String> tags;
    /**
     * Null when the JSON carries no work object.
     */
    public Work work;
    public int pageOrder;
    public String type;

    public int getHeight() {
        return height;
    }

    /**
     * Returns the same field as isLock; both accessors read lock.
     */
    public boolean getLock() {
        return lock;
    }

    public String getName() {
        return name;
    }

    public int getPageOrder() {
        return pageOrder;
    }

    public float getRatio() {
        return ratio;
    }

    public String getRawId() {
        return _id;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public String getThumb() {
        return thumb;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public Work getWork() {
        return work;
    }

    public String getZip() {
        return zip;
    }

    public boolean isBuildIn() {
        return buildIn;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isLock() {
        return lock;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWork(Work work) {
        this.work = work;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Prints only id, thumb, size, lock, tags and buildIn. name, zip, work, pageOrder, type, ratio
     * and favorite are left out.
     */
    @Override
    public String toString() {
        return "[" +
                "_id:" + _id +
                ", thumb:" + thumb +
                ", width:" + width +
                ", height:" + height +
                ", lock:" + lock +
                ", tags:" + tags +
                ", buildIn:" + buildIn +
                "]";
    }
}
