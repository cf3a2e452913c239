/*
 * Names the columns of the call_log table and builds its DROP and CREATE statements from those
 * same names, which CallLogDatabase uses both to write and to read rows. call_id is an
 * AUTOINCREMENT integer key and real_callid is unique and required. account and call_type are also
 * required, and the video flag, time and duration columns default to 0.
 */
package com.calvodor.av;

/**
 * 
 * calllog database object definition
 * 
 */
interface CallLogSchema {

	//--------字段描述--------//
	static final String CALL_LOG_CALL_ID = "call_id";
	/**
	 * The column is declared COLLATE NOCASE, so equality checks on account, such as deletes by
	 * account, ignore letter case.
	 */
	static final String CALL_LOG_ACCOUNT = "account";
	/**
	 * The column is UNIQUE NOT NULL, so SQLite rejects a second row with the same real call id and
	 * a row that has none.
	 */
	static final String CALL_LOG_REALCALLID = "real_callid";
	
	//通话类型，始终不为空
	static final String CALL_LOG_CALLTYPE = "call_type";

    /**
     * 是否是视频通话
     * <pre>
     * 数据类型：INTEGER
     * </pre>
     */
	static final String CALL_LOG_IS_VIDEO_CALL = "is_video_call";
	
	/**
     * 呼叫时间
     * <pre>
     * 数据类型：INTEGER
     * </pre>
     */
	static final String CALL_LOG_START = "start";
	
	/**
     * 真正开始通话时间
     * <pre>
     * 数据类型：INTEGER
     * </pre>
     */
	static final String CALL_LOG_REAL_START = "real_start";
	
	/**
     * 通话时长
     * <pre>
     * 数据类型：INTEGER
     * </pre>
     */
	static final String CALL_LOG_DURATION = "duration";

    /**
     * 扩展字段1到字段5
     * <pre>
     * 数据类型：TEXT
     * </pre>
     */
	static final String CALL_LOG_EXCOL_1 = "excol_1";
	/**
	 * excol_2 to excol_5 are nullable TEXT columns like excol_1.
	 */
	static final String CALL_LOG_EXCOL_2 = "excol_2";
	static final String CALL_LOG_EXCOL_3 = "excol_3";
	static final String CALL_LOG_EXCOL_4 = "excol_4";
	static final String CALL_LOG_EXCOL_5 = "excol_5";
	
	
	//--------table name--------//
	static final String TABLE_NAME = "call_log";
	
	
	//--------drop table--------//
	static final String DROP_CALL_LOG_TABLE = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	
	
	//--------create table--------//
	static final String CREATE_CALL_LOG_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
													.append(TABLE_NAME)
													.append("(")
													.append(CALL_LOG_CALL_ID)
													.append(" INTEGER PRIMARY KEY AUTOINCREMENT,") // call_id
													.append(CALL_LOG_REALCALLID)
													.append(" TEXT UNIQUE NOT NULL,")//真正的callid
													.append(CALL_LOG_ACCOUNT)
													.append(" TEXT NOT NULL COLLATE NOCASE,")  // 对方帐号 
													.append(CALL_LOG_CALLTYPE)
													.append(" INTEGER NOT NULL,") // 通话类型
													.append(CALL_LOG_IS_VIDEO_CALL)
													.append(" INTEGER DEFAULT 0,") // 是否是视频通话
													.append(CALL_LOG_START)
													.append(" INTEGER DEFAULT 0,") // 呼叫时间
													.append(CALL_LOG_REAL_START)
													.append(" INTEGER DEFAULT 0,") // 开始通话时间
													.append(CALL_LOG_DURATION)
													.append(" INTEGER DEFAULT 0,") // 通话时长
												    .append(CALL_LOG_EXCOL_1)
													.append(" TEXT,") // excol_1
													.append(CALL_LOG_EXCOL_2)
													.append(" TEXT,") // excol_2
													.append(CALL_LOG_EXCOL_3)
													.append(" TEXT,") // excol_3
													.append(CALL_LOG_EXCOL_4)
													.append(" TEXT,") // excol_4
											        .append(CALL_LOG_EXCOL_5)
													.append(" TEXT") // excol_5
													.append(");")
													.toString();
	
}
