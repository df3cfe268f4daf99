/*
 * Holds mutable public static settings: a page count, an HTTPS base address and a BOOK string.
 */
package com.mitadex.book.model;

public class PageHelper {
    private static final String TAG = "PageHelper";

    public static int PAGE_NUM = 2000;

    public static String BASE_URL_HTTPS = "https://pages.example";
    public static String BOOK = "spin";
}
