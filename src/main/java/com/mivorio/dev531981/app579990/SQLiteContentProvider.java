/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each thread sees its own value.
 */
package com.mivorio.dev531981.app579990;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
