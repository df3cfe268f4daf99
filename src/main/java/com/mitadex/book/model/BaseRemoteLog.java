/*
 * Holds one remote log event: the constructor fills type, res, from and position, while
 * library_name, project_id and prod start with fixed defaults and uid stays null until a caller
 * assigns it. toString prints every field for debugging.
 */
package com.mitadex.book.model;

public class BaseRemoteLog {
    /**
     * Initial value of prod for every new instance.
     */
    private static final String DEFAULT_PROD = "number";
    public String library_name = "android";
    public int project_id = 1;
    public String prod = DEFAULT_PROD;
    public String type;
    public String uid;
    public String res;
    public String from;
    public int position;

    public BaseRemoteLog(String type, String res, String from, int position) {
        this.type = type;
        this.res = res;
        this.from = from;
        this.position = position;
    }


    @Override
    public String toString() {
        return "BaseRemoteLog{" +
                "library_name='" + library_name + '\'' +
                ", project_id=" + project_id +
                ", prod='" + prod + '\'' +
                ", type='" + type + '\'' +
                ", uid='" + uid + '\'' +
                ", res='" + res + '\'' +
                ", from='" + from + '\'' +
                ", position=" + position +
                '}';
    }
}
