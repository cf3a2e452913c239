/*
 * Opens a SQLite database under the given name that holds the call log and blacklist tables, both
 * created on first open. On any version upgrade both tables are dropped and recreated, so stored
 * rows are lost rather than migrated.
 */
package com.calvodor.av;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 通话记录数据库，每个用户一个数据库文件
 */
class CallLogOpenHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	CallLogOpenHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CallLogSchema.CREATE_CALL_LOG_TABLE);
		db.execSQL(BlacklistSchema.CREATE_BLACKLIST_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(CallLogSchema.DROP_CALL_LOG_TABLE);
		db.execSQL(BlacklistSchema.DROP_BLACKLIST_TABLE);
		onCreate(db);
	}
}
