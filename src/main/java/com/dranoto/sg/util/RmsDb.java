/*
 * Each RmsDb creates its table if absent, so open needs no setup step. Because name is the primary
 * key, save replaces any record of the same name.
 */
package com.dranoto.sg.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A named record store: one table of the app's database, record name to bytes.
 */
public class RmsDb {

	private SQLiteDatabase db;
	private String table;

	public RmsDb(SQLiteDatabase db, String name){
		this.db = db;
		this.table = name;
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (name TEXT PRIMARY KEY, data BLOB)");
	}

	public void save(String name, byte[] data){
		db.execSQL("INSERT OR REPLACE INTO " + table + " (name, data) VALUES (?, ?)", new Object[]{name, data});
	}

	public byte[] load(String name){
		Cursor c = db.rawQuery("SELECT data FROM " + table + " WHERE name = ?", new String[]{name});
		try{
			// An absent record gives null, and the cursor is closed either way.
			return c.moveToFirst() ? c.getBlob(0) : null;
		}finally{
			c.close();
		}
	}
}
