/*
 * Stores and reads one account's call history in the call_log table described by CallLogSchema. A
 * single shared instance keeps the first Context it is given. open(account) must run before any
 * query or change, because each method returns an empty list or false while no database is open.
 * close() releases both the database and its helper, so a later open can bind another account.
 * Rows are mapped to and from RKCloudAVCallLog field by field, and failures inside SQLite calls
 * are logged rather than thrown.
 */
package com.calvodor.av;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * calllog database operate class
 * 
 */
class CallLogDatabase {
	private static final String TAG = CallLogDatabase.class.getSimpleName();

	// single instance
	private static CallLogDatabase instance;
	// database
	private SQLiteDatabase database;
	private CallLogOpenHelper dbHelper;

	private Context context;

	private CallLogDatabase(Context context) {
		this.context = context;
	}

	/**
	 * get instance.
	 * 
	 * @param context
	 * @return the object of CallLogDatabase
	 */
	static CallLogDatabase getInstance(Context context) {
		// Later calls ignore their context argument; the Context from the first call is used for
		// every open.
		if (CallLogDatabase.instance == null)
			CallLogDatabase.instance = new CallLogDatabase(context);

		return CallLogDatabase.instance;
	}

	/**
	 * close
	 */
	final void close() {
		if (null != database) {
			database.close();
			database = null;
		}

		if (null != dbHelper) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * open database.
	 * 
	 * @param account
	 */
	final void open(String account) {
		// The account is handed to a new helper on each open.
		dbHelper = new CallLogOpenHelper(context, account);
		// getWritableDatabase creates or upgrades the database as needed and may throw; nothing in
		// this method catches that.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * query all call logs.
	 * 
	 * @return CallLog objects set.
	 */
	final List<RKCloudAVCallLog> queryAllCallLogs() {
		// With no open database the caller still gets an empty list, not null.
		if (null == database) {
			return new ArrayList<RKCloudAVCallLog>();
		}

		Cursor cursor = null;
		List<RKCloudAVCallLog> result = null;

		try {
			// call_id is AUTOINCREMENT, so sorting it in descending order lists the most recently
			// inserted logs first.
			cursor = database.query(CallLogSchema.TABLE_NAME, null, null, null, null, null, CallLogSchema.CALL_LOG_CALL_ID + " desc");
			if (null != cursor && cursor.getCount() > 0) {
				result = new ArrayList<RKCloudAVCallLog>(cursor.getCount());

				// Column indexes are looked up once, on the first row, and the map is reused for
				// every later row.
				boolean isFirst = true;
				Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();

				RKCloudAVCallLog callLog = null;
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					if (isFirst) {
						columnIndexMap.put(CallLogSchema.CALL_LOG_CALL_ID,cursor.getColumnIndex(CallLogSchema.CALL_LOG_CALL_ID));
						columnIndexMap.put(CallLogSchema.CALL_LOG_REALCALLID,cursor.getColumnIndex(CallLogSchema.CALL_LOG_REALCALLID));
						columnIndexMap.put(CallLogSchema.CALL_LOG_ACCOUNT,cursor.getColumnIndex(CallLogSchema.CALL_LOG_ACCOUNT));
						columnIndexMap.put(CallLogSchema.CALL_LOG_CALLTYPE,cursor.getColumnIndex(CallLogSchema.CALL_LOG_CALLTYPE));
						columnIndexMap.put(CallLogSchema.CALL_LOG_IS_VIDEO_CALL,cursor.getColumnIndex(CallLogSchema.CALL_LOG_IS_VIDEO_CALL));
						columnIndexMap.put(CallLogSchema.CALL_LOG_START,cursor.getColumnIndex(CallLogSchema.CALL_LOG_START));
						columnIndexMap.put(CallLogSchema.CALL_LOG_REAL_START,cursor.getColumnIndex(CallLogSchema.CALL_LOG_REAL_START));
						columnIndexMap.put(CallLogSchema.CALL_LOG_DURATION,cursor.getColumnIndex(CallLogSchema.CALL_LOG_DURATION));
						isFirst = false;
					}

					callLog = new RKCloudAVCallLog();
					callLog.callId = cursor.getLong(columnIndexMap
							.get(CallLogSchema.CALL_LOG_CALL_ID));
					callLog.realCallId = cursor.getString(columnIndexMap
							.get(CallLogSchema.CALL_LOG_REALCALLID));
					callLog.otherAccount = cursor.getString(columnIndexMap
							.get(CallLogSchema.CALL_LOG_ACCOUNT));
					callLog.callType = cursor.getInt(columnIndexMap
							.get(CallLogSchema.CALL_LOG_CALLTYPE));
					// is_video_call stores 1 for video and 0 otherwise; any value other than 1
					// reads back as a non-video call.
					callLog.videoCall = 1 == cursor.getInt(columnIndexMap
							.get(CallLogSchema.CALL_LOG_IS_VIDEO_CALL));
					callLog.callStartTime = cursor.getLong(columnIndexMap
							.get(CallLogSchema.CALL_LOG_START));
					// real_start and duration default to 0 in the schema, so rows inserted without
					// them read back as 0.
					callLog.realCallStartTime = cursor.getLong(columnIndexMap
							.get(CallLogSchema.CALL_LOG_REAL_START));
					callLog.callDuration = cursor.getInt(columnIndexMap
							.get(CallLogSchema.CALL_LOG_DURATION));
					result.add(callLog);

					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			RKCloudLog.w(TAG, "queryAllCallLog -- db execute error, info="
					+ e.getMessage());
		} finally {
			// close the cursor
			if (null != cursor) {
				cursor.close();
			}
		}

		// A null result covers an empty table and an error before the first row; an error after
		// some rows returns the rows read so far.
		if (null == result)
			result = new ArrayList<RKCloudAVCallLog>();

		return result;
	}

	/**
	 * add a call log
	 * 
	 * @param callLog
	 * @return true：new calllog row added successfully. Otherwise, return false.
	 */
	final boolean addCallLog(RKCloudAVCallLog callLog) {
		// Rejects a missing other account, a callType of 0 or below, a start time of 0 or below,
		// or a negative duration; for example, callType 0 returns false before the database is
		// touched.
		if (null == database || null == callLog || TextUtils.isEmpty(callLog.otherAccount) 
				|| callLog.callType <= 0
				|| callLog.callStartTime <= 0 || callLog.callDuration < 0) {
			return false;
		}
		
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(CallLogSchema.CALL_LOG_ACCOUNT, callLog.otherAccount); // 呼叫帐号
		
		if(!TextUtils.isEmpty(callLog.realCallId)){
			values.put(CallLogSchema.CALL_LOG_REALCALLID, callLog.realCallId) ;//callid
		}
		
		values.put(CallLogSchema.CALL_LOG_CALLTYPE, callLog.callType); // 通话类型
		values.put(CallLogSchema.CALL_LOG_IS_VIDEO_CALL, callLog.videoCall ? 1
				: 0); // 是否是视频通话
		values.put(CallLogSchema.CALL_LOG_START, callLog.callStartTime); // 呼叫时间
		// A realCallStartTime of 0 is not written, so the column keeps its default of 0.
		if (callLog.realCallStartTime > 0) {
			values.put(CallLogSchema.CALL_LOG_REAL_START,
					callLog.realCallStartTime); // 开始通话时间
		}

		// A duration of 0 passes the check above but is not written; the default of 0 stores the
		// same value.
		if (callLog.callDuration > 0) {
			values.put(CallLogSchema.CALL_LOG_DURATION, callLog.callDuration); // 通话时长
		}

		try {
			// insert returns the new row id, or -1 on failure, so only a positive id counts as
			// success.
			result = (database.insert(CallLogSchema.TABLE_NAME, null, values) > 0);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "addCallLog -- db execute error, info="
					+ e.getMessage());
		}

		return result;
	}

	/**
	 * delete the record by callid
	 * 
	 * @param callId
	 * @return True：successfully. Otherwise, return false.
	 */
	final boolean deleteCallLogById(long callId) {
		// AUTOINCREMENT ids start at 1, so an id of 0 or below can't match any row and is rejected
		// before the query.
		if (null == database || callId <= 0L) {
			return false;
		}

		boolean result = false;

		String whereClause = String.format("%s=?",
				CallLogSchema.CALL_LOG_CALL_ID);
		String[] whereArgs = new String[] { String.valueOf(callId) };

		try {
			result = (database.delete(CallLogSchema.TABLE_NAME, whereClause,
					whereArgs) > 0);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "deleteCallLog -- db execute error, info="
					+ e.getMessage());
		}

		return result;
	}

	/**
	 * delete the records by account
	 * 
	 * @param account
	 * @return True：delete successfully. Otherwise, return false.
	 */
	final boolean deleteCallLogsByAccount(String account) {
		if (null == database || TextUtils.isEmpty(account)) {
			return false;
		}

		boolean result = false;

		String whereClause = String.format("%s=?",
				CallLogSchema.CALL_LOG_ACCOUNT);
		String[] whereArgs = new String[] { account };

		try {
			// Returns false both on an error and when no row matched. The account column is
			// COLLATE NOCASE, so "Bob" also deletes rows stored as "bob".
			result = (database.delete(CallLogSchema.TABLE_NAME, whereClause,
					whereArgs) > 0);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "deleteCallLog -- db execute error, info="
					+ e.getMessage());
		}

		return result;
	}

	/**
	 * delete all records
	 * 
	 * @return True：successfully. Otherwise, return false.
	 */
	final boolean deleteAllCallLogs() {
		if (null == database) {
			return false;
		}

		boolean result = false;

		// The delete and the sequence reset commit together or not at all.
		database.beginTransaction();
		try {
			database.delete(CallLogSchema.TABLE_NAME, null, null);
			// Resetting this table's counter in sqlite_sequence makes the next inserted call_id
			// start again at 1.
			database.execSQL("UPDATE sqlite_sequence SET seq=0 WHERE name='"
					+ CallLogSchema.TABLE_NAME + "';");
			database.setTransactionSuccessful();

			result = true;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "deleteAllCallLog -- db execute error, info="
					+ e.getMessage());
		} finally {
			// endTransaction rolls back both steps unless setTransactionSuccessful was reached.
			database.endTransaction();
		}

		return result;
	}
}
