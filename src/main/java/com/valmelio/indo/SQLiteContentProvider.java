/*
 * Abstract ContentProvider base that holds one Boolean flag per thread.
 */
package com.valmelio.indo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
