/*
 * Stand-in for Glide's DecodeFormat, which no registry here serves under the names the app uses.
 * Only the value the app names: decode bitmaps at 32 bits a pixel.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
