/*
 * Stand-in for Glide's configuration module interface, under the obfuscated name d.a_2 the app
 * uses, which no registry here serves. A module sets options on the builder in a(GlideBuilder).
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a_2 {

    void a(GlideBuilder builder);
}
