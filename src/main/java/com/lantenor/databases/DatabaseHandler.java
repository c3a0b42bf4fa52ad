/*
 * Opens the app's SQLite file database.db at version 1 through the library base handler;
 * createTable runs only the PROMOCODE schema.
 */
package com.lantenor.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalribex.lib_project.database.SQLiteDatabaseHandler;

public class DatabaseHandler extends SQLiteDatabaseHandler {

	/* Database */
	public static final String DATABASE_NAME = "database.db";
	public static final int DATABASE_VERSION = 1;

	public DatabaseHandler(Context c) {
		super(c, DATABASE_NAME, DATABASE_VERSION);

	}

	@Override
	public void createTable(SQLiteDatabase mDb) {
		mDb.execSQL(TablePromocode.SQL);
	}

	/**
	 * Empty, so a version change runs no migration here.
	 */
	@Override
	public void updateDatabase(Context ourContext, SQLiteDatabase mDb,int oldVersion, int newVersion) {
		
	}

	/**
	 * Opens and closes at once with no query, so its only effect is what the base handler does on
	 * opening.
	 */
	public void initDatabase() {
		this.open();
		this.close();
	};

}
