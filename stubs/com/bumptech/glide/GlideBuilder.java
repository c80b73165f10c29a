/*
 * Stand-in for Glide's GlideBuilder, under the names the app uses, which no registry here serves
 * (Glide 3.7.0 on Maven Central has no public decodeFormat field). Nothing in the app loads images
 * through Glide; this holds the option that GlideConfiguration sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    public DecodeFormat decodeFormat;
}
