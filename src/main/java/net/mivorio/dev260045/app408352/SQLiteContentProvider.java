package net.mivorio.dev260045.app408352;

import android.content.ContentProvider;

/**
 * The ThreadLocal flag lets each thread track its own transaction state without locking.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /** Whether the current thread is inside a transaction */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
