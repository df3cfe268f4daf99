/*
 * Holds a saved work's name, ids, picture path, size, progress and last-modified time, with a
 * getter and setter for each. compareTo orders works by lastModified descending, so sorting a list
 * puts the most recently modified work first.
 */
package com.mitadex.book.model;

public class Work implements Comparable {
    public String name;
    public String workId;
    private String workPicPath;
    public String rawId;

    private long lastModified;
    public int width;
    public int height;
    public int progress;

    @Override
    public int compareTo(Object another) {
        if (another instanceof Work) {
            // The arguments are swapped relative to ascending order. With this.lastModified=100
            // and another's=200, Long.compare(200,100) returns 1, so this work sorts after the
            // other.
            return Long.compare(((Work)another).lastModified, lastModified);
        }
        // Any argument that is not a Work compares as equal.
        return 0;
    }

    public int getHeight() {
        return height;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public int getProgress() {
        return progress;
    }

    public String getRawId() {
        return rawId;
    }

    public int getWidth() {
        return width;
    }

    public String getWorkId() {
        return workId;
    }

    public String getWorkPicPath() {
        return workPicPath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRawId(String rawId) {
        this.rawId = rawId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public void setWorkPicPath(String workPicPath) {
        this.workPicPath = workPicPath;
    }

    @Override
    public String toString() {
        // Fields are joined without separators, so the output reads like
        // [name:xrawId:yprogress:0...].
        return "[" +
                "name:" + name +
                "rawId:" + rawId +
                "progress:" + progress +
                "workPicPath:" + workPicPath +
                "width:" + width +
                "height:" + height +
                "]";
    }
}
