/*
 * Opens the SQLite database download.db at version 1 and creates its single table filedown, whose
 * rows hold a download path, a thread number and that thread's byte position; an upgrade leaves
 * the schema unchanged.
 */
package com.hj.en_zcbd.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存各下载线程的位置，供暂停后继续下载
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "download.db";
	private static final int VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS filedown (id integer primary key, downpath varchar(100), threadid INTEGER, position INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
