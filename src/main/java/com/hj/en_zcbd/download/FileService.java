/*
 * Stores per-thread download progress in the filedown SQLite table, one row per thread holding the
 * source path, the thread id and the byte position that thread has reached. Row ids combine a
 * group id and a thread id as groupid*10+threadid, so the threads of different groups for the same
 * path get separate rows. Each method opens the database from the helper and closes it before
 * returning.
 */
package com.hj.en_zcbd.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 业务bean, 获取数据库中的数据
 */
public class FileService {
	private DBOpenHelper openHelper;
	private int threadNum;

	public FileService(Context context, int threadNum) {
		this.threadNum = threadNum;
		openHelper = new DBOpenHelper(context);
	}

	public LinkedList<String> getPath() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Cursor cursor = null;
		LinkedList<String> res = new LinkedList<String>();
		try {
			cursor = db.query("filedown", new String[] { "downpath" }, null,
					null, null, null, null);
			String s;
			while (cursor.moveToNext()) {
				s = cursor.getString(cursor.getColumnIndex("downpath"));
				res.add(s);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return res;
	}

	public Map<Integer, Integer> getData(String path, int groupid) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		// Thread ids run from 1 to threadNum; for groupid 2 and thread 3 the row id is 23. Threads
		// with no row are left out, so a download that has never been saved yields an empty map.
		for (int i = 1; i <= threadNum; ++i) {
			String sql = "select threadid, position from filedown where downpath=? and id=?";
			Cursor cursor = db.rawQuery(sql,
					new String[] { path, String.valueOf(groupid * 10 + i) });
			if (cursor.moveToFirst()) {
				data.put(cursor.getInt(cursor.getColumnIndex("threadid")),
						cursor.getInt(cursor.getColumnIndex("position")));
			}
			cursor.close();
		}
		db.close();
		return data;
	}

	public void save(String path, Map<Integer, Integer> map, int groupid) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				db.execSQL("insert into filedown(id,downpath, threadid, position) values(?,?,?,?)", new Object[] {
						entry.getKey()+(groupid*10), path, entry.getKey(), entry.getValue() });
			}
			db.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
			// An id that already exists makes an insert fail, and this branch then rewrites every
			// entry by id, including any rows inserted before the failure, and still commits the
			// transaction.
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				int i = entry.getKey() + groupid * 10;
				db.execSQL(
						"update filedown set position=? , threadid=? where id = ?",
						new Object[] { entry.getValue(), entry.getKey(), i });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public void update(String path, Map<Integer, Integer> map, int i) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Matches on path and thread id only, so it moves the position of every row for that
			// thread under that path, whatever group id the row carries.
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				db.execSQL(
						"update filedown set position=? where downpath=? and threadid=?",
						new Object[] { entry.getValue(), path, entry.getKey() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public void delete(String path) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from filedown where downpath=?",
				new Object[] { path });
		db.close();
	}
}
