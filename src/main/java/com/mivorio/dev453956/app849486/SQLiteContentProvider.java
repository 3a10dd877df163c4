/*
 * Abstract ContentProvider base holding one ThreadLocal Boolean, so each calling thread sees its
 * own value.
 */
package com.mivorio.dev453956.app849486;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
