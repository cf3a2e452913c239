/*
 * Holds the column names and SQL for a blacklist table keyed by account. The DROP and CREATE
 * statements are built once from the same constants, so renaming a constant changes both the table
 * definition and every statement that uses that name.
 */
package com.calvodor.av;

/**
 * blacklist table struct
 * 
 *
 */
interface BlacklistSchema {
	
	

    /**
     * The column is the primary key with COLLATE NOCASE, so accounts that differ only in letter
     * case count as one entry and a second insert of either collides.
     */
    static final String BLACKLIST_ACCOUNT = "account";

    /**
     * 记录该条记录的添加时间
     * <pre>
     * 数据类型：INTEGER
     * </pre>
     */
    static final String BLACKLIST_ADD_TIME = "add_time";

    /**
     * 扩展字段1到字段5
     * <pre>
     * 数据类型：TEXT
     * </pre>
     */
    static final String BLACKLIST_EXCOL_1  = "excol_1";
    /**
     * Like excol_1, these are plain nullable TEXT columns with no default.
     */
    static final String BLACKLIST_EXCOL_2  = "excol_2";
    static final String BLACKLIST_EXCOL_3  = "excol_3";
    static final String BLACKLIST_EXCOL_4  = "excol_4";
    static final String BLACKLIST_EXCOL_5  = "excol_5";
	
	//--------table name--------//
	static final String TABLE_NAME = "blacklist";
	
	
	//--------drop table--------//
	static final String DROP_BLACKLIST_TABLE = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	
	//--------create table--------//
	static final String CREATE_BLACKLIST_TABLE = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
														.append(TABLE_NAME)
														.append("(")
														.append(BLACKLIST_ACCOUNT)
														.append(" TEXT COLLATE NOCASE PRIMARY KEY,") // account
														.append(BLACKLIST_ADD_TIME)
														.append(" INTEGER,") // timestamp
														.append(BLACKLIST_EXCOL_1)
														.append(" TEXT,") // excol_1
														.append(BLACKLIST_EXCOL_2)
														.append(" TEXT,") // excol_2
														.append(BLACKLIST_EXCOL_3)
														.append(" TEXT,") // excol_3
														.append(BLACKLIST_EXCOL_4)
														.append(" TEXT,") // excol_4
												        .append(BLACKLIST_EXCOL_5)
														.append(" TEXT") // excol_5
														.append(");")
														.toString();
}
