package com.mitadex.book.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options ImageRequestManager keeps; any other options are copied into one.
 */
public class ImageRequestOptions extends RequestOptions {
}
