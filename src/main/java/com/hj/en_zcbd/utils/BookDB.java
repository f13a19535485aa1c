/*
 * Keeps one row per book part in a SQLite table holding the part number, its download state and
 * its URL. putData fills the table with parts 1 to Const.BOOK_NUM, each at state 0. read returns
 * every row ordered by part, and update rewrites the state of the rows for one part. Each method
 * opens the database through the helper and closes it before returning, so no open handle is kept
 * between calls.
 */
package com.hj.en_zcbd.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hj.en_zcbd.structure.BookInfo;

import java.util.LinkedList;

public class BookDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "HJ_ZCBD.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "books";
	private static final String PART = "part";
	private static final String STATE = "state";
	private static final String URL = "url";

	public BookDB(Context con) {
		super(con, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// part carries no uniqueness constraint, so update changes every row holding the given
			// part; an SQLException during creation is swallowed.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ PART + " integer not null , " + STATE + " integer ,"
					+ URL + " text not null );");
		} catch (SQLException ex) {
		}
	}

	/**
	 * Upgrades do nothing, so raising DATABASE_VERSION leaves the existing table and rows as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 获取书本列表
	public LinkedList<BookInfo> read() {
		LinkedList<BookInfo> items = new LinkedList<BookInfo>();
		SQLiteDatabase db = getWritableDatabase();
		// Rows come back in ascending part order; on an empty table moveToFirst leaves the cursor
		// after the last row, the loop is skipped and an empty list is returned.
		Cursor cur = db.query(TABLE_NAME, new String[] { PART, STATE, URL },
				null, null, null, null, PART, null); // 查询并获得游标
		cur.moveToFirst();
		// 如果游标当前位置不为 null
		while (!cur.isAfterLast()) {
			// 获得列索引
			int stateIndex = cur.getColumnIndex(STATE);
			int urlIndex = cur.getColumnIndex(URL);
			int partIndex = cur.getColumnIndex(PART);

			BookInfo item = new BookInfo(cur.getInt(partIndex),
					cur.getInt(stateIndex), cur.getString(urlIndex));
			items.add(item);
			// 移至下一位
			cur.moveToNext();
		}
		// 关闭游标
		cur.close();
		// 关闭数据库
		db.close();

		return items;
	}

	// 更新书本状态
	public void update(BookInfo item) {
		SQLiteDatabase db = getWritableDatabase();
		String sql = "update " + TABLE_NAME + " set " + STATE + " = ? where "
				+ PART + " = ? ";
		// Values are bound as strings; only the state column of matching rows changes.
		db.execSQL(sql, new String[] { String.valueOf(item.getState()),
				String.valueOf(item.getPart()) });
		db.close();
	}
	
	// 新添一组数据
		public LinkedList<BookInfo> putData() {
			LinkedList<BookInfo> items = new LinkedList<BookInfo>();
			SQLiteDatabase db = getWritableDatabase();
			int part = 1;
			try {
				// With BOOK_NUM at 10 this inserts parts 1 to 10; part 3 gets DOWNLOAD_ADDRESS +
				// "ZCBD3.hj". If an insert throws, the loop stops and the list holds only the
				// parts inserted before it.
				while (part <= Const.BOOK_NUM) {
					String url = Const.DOWNLOAD_ADDRESS + Const.NAME + part
							+ ".hj";
					db.execSQL("insert into " + TABLE_NAME
							+ " ( part , state , url ) values(?,?,?) ",
							new String[] { String.valueOf(part),
									String.valueOf(0), url });
					// The returned list mirrors the inserted rows, so callers need not call read
					// afterwards.
					items.add(new BookInfo(part, 0, url));
					part++;
				}
			} catch (Exception e) {
			}
			
			db.close();
			return items;
		}
}
