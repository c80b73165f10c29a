/*
 * Stand-in for Glide's configuration module interface, which no registry here serves. A module
 * sets options on the builder in applyOptions.
 */
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {

    void applyOptions(GlideBuilder builder);
}
