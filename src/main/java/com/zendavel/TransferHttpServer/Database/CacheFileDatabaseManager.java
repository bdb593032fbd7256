package com.zendavel.TransferHttpServer.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one open cache database among the request handlers: each openDatabase is paired with a
 * closeDatabase, and the database is closed when the last user closes it.
 */
public class CacheFileDatabaseManager {
	private static CacheFileDatabaseManager mInstance = null;

	private CacheFileDBHelper mHelper = null;
	private SQLiteDatabase mDatabase = null;
	private int mOpenCounter = 0;

	private CacheFileDatabaseManager(Context context) {
		mHelper = new CacheFileDBHelper(context);
	}

	public static synchronized void initializeInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CacheFileDatabaseManager(context.getApplicationContext());
		}
	}

	/**
	 * initializeInstance must have run first.
	 */
	public static synchronized CacheFileDatabaseManager getInstance() {
		if (mInstance == null) {
			throw new IllegalStateException(CacheFileDatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) first.");
		}
		return mInstance;
	}

	public CacheFileDBHelper getHelper() {
		return mHelper;
	}

	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1 || mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter <= 0) {
			return;
		}
		mOpenCounter--;
		if (mOpenCounter == 0 && mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}
}
