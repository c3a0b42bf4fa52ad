/*
 * Keeps storage-plan records in the STORAGE_PLAN SQLite table. Writes pass a bean through
 * getContentValues, which drops zero numbers and null strings, and then to the handler's replace.
 * selectAll returns rows as ContentValues, and setContentValues maps such a row back to a bean
 * field by field. Every query or write opens its own DatabaseHandler from the stored Context, so
 * the class holds no connection between calls.
 */
package com.lantenor.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.lantenor.beans.BeanStoragePlan;

import java.util.LinkedList;

public class TableStoragePlan {

	public static abstract class DataStoragePlan implements BaseColumns {
		/**
		 * All fourteen columns, in the same order as the CREATE TABLE text.
		 */
		public static final String[] projectionString = { DataStoragePlan.KEY_ID, DataStoragePlan.KEY_TYPE_ID,
				DataStoragePlan.KEY_TYPE, DataStoragePlan.KEY_AMOUNT, DataStoragePlan.KEY_MAX_UPLOADS, DataStoragePlan.KEY_MAX_STORAGE_SIZE,
				DataStoragePlan.KEY_FROM_DATE, DataStoragePlan.KEY_TO_DATE, DataStoragePlan.KEY_DETAILS, DataStoragePlan.KEY_EXPIRY_DATE,
				DataStoragePlan.KEY_IS_ACTIVE, DataStoragePlan.KEY_IS_PAID, DataStoragePlan.KEY_CREATED_DATE, DataStoragePlan.KEY_MODIFIED_DATE };
		public static final String TABLE = "STORAGE_PLAN";
		/* All Table KEY */
		public static final String KEY_ID = "ID";
		public static final String KEY_TYPE_ID = "TYPE_ID";
		public static final String KEY_TYPE = "TYPE";
		public static final String KEY_AMOUNT = "AMOUNT";
		public static final String KEY_MAX_UPLOADS = "MAX_UPLOADS";
		public static final String KEY_MAX_STORAGE_SIZE = "MAX_STORAGE_SIZE";
		public static final String KEY_FROM_DATE = "FROM_DATE";
		public static final String KEY_TO_DATE = "TO_DATE";
		public static final String KEY_DETAILS = "DETAILS";
		public static final String KEY_EXPIRY_DATE = "EXPIRY_DATE";
		public static final String KEY_IS_ACTIVE = "IS_ACTIVE";
		public static final String KEY_IS_PAID = "IS_PAID";
		public static final String KEY_CREATED_DATE = "CREATED_DATE";
		public static final String KEY_MODIFIED_DATE = "MODIFIED_DATE";
	}

	/**
	 * ID, TYPE_ID, IS_ACTIVE and IS_PAID are INTEGER and the rest TEXT, including AMOUNT,
	 * MAX_UPLOADS and MAX_STORAGE_SIZE, which the bean also carries as strings. An INTEGER ID
	 * named in PRIMARY KEY is the SQLite rowid alias, so a row stored without ID is given one.
	 */
	public static final String SQL = ""
			+ "CREATE TABLE '"
			+ DataStoragePlan.TABLE
			+ "' ( "
			+ "'"
			+ DataStoragePlan.KEY_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoragePlan.KEY_TYPE_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoragePlan.KEY_TYPE
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_AMOUNT
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_MAX_UPLOADS
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_MAX_STORAGE_SIZE
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_FROM_DATE
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_TO_DATE
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_DETAILS
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_EXPIRY_DATE
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_IS_ACTIVE
			+ "' INTEGER, "
			+ "'"
			+ DataStoragePlan.KEY_IS_PAID
			+ "' INTEGER, "
			+ "'"
			+ DataStoragePlan.KEY_CREATED_DATE
			+ "' TEXT, "
			+ "'"
			+ DataStoragePlan.KEY_MODIFIED_DATE
			+ "' TEXT, "
			+ "PRIMARY KEY(" + DataStoragePlan.KEY_ID + "));";

	Context c;

	public TableStoragePlan(Context c) {
		this.c = c;
	}

	/**
	 * Returns true only when execSQL throws no SQLException; a failure is printed and turned into
	 * false, e.g. a misspelled column name yields false instead of an exception.
	 */
	public boolean runQuery(String query) {
		DatabaseHandler db = new DatabaseHandler(c);
		try {
			db.execSQL(query);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Goes through the handler's replace with the values built below, so a field the bean leaves
	 * at zero or null is absent from the written values.
	 */
	public void insert(BeanStoragePlan bean) {
		DatabaseHandler db = new DatabaseHandler(c);
		db.replace(DataStoragePlan.TABLE, getContentValues(bean));
	}

	/**
	 * Calls insert once per element in list order; each call makes its own handler.
	 */
	public void insertAll(LinkedList<BeanStoragePlan> list) {
		for (int i = 0; i < list.size(); i++) {
			insert(list.get(i));
		}
	}

	/** All Select Query */

	public LinkedList<ContentValues> selectAll() {
		// Returns the rows as ContentValues rather than beans.
		String sql = "select * from " + DataStoragePlan.TABLE + ";";
		DatabaseHandler db = new DatabaseHandler(c);
		return db.select(sql);
	}

	/** Delete All Record/Row in the table */

	public void deleteAll() {
		// Removes rows through the handler's deleteAll, named by this table.
		DatabaseHandler db = new DatabaseHandler(c);
		db.deleteAll(DataStoragePlan.TABLE);
	}

	/** Set ContentValues */
	private ContentValues getContentValues(BeanStoragePlan bean) {

		ContentValues cv = new ContentValues();
		// The zero tests mean 0 is never stored for ID, TYPE_ID, IS_ACTIVE or IS_PAID from a bean;
		// e.g. isActive 0 leaves IS_ACTIVE out, while isActive 1 writes 1.
		if (bean.getId() != 0)
			cv.put(DataStoragePlan.KEY_ID, bean.getId());
		if (bean.getTypeId() != 0)
			cv.put(DataStoragePlan.KEY_TYPE_ID, bean.getTypeId());
		if (bean.getType() != null) {
			cv.put(DataStoragePlan.KEY_TYPE, bean.getType());
		}
		if (bean.getAmount() != null)
			cv.put(DataStoragePlan.KEY_AMOUNT, bean.getAmount());
		if (bean.getMaxUploads() != null)
			cv.put(DataStoragePlan.KEY_MAX_UPLOADS, bean.getMaxUploads());
		if (bean.getMaxStorageSize() != null) {
			cv.put(DataStoragePlan.KEY_MAX_STORAGE_SIZE,
					bean.getMaxStorageSize());
		}
		if (bean.getFromDate() != null)
			cv.put(DataStoragePlan.KEY_FROM_DATE, bean.getFromDate());
		if (bean.getToDate() != null)
			cv.put(DataStoragePlan.KEY_TO_DATE, bean.getToDate());
		if (bean.getDetails() != null) {
			cv.put(DataStoragePlan.KEY_DETAILS, bean.getDetails());
		}
		if (bean.getExpiryDate() != null)
			cv.put(DataStoragePlan.KEY_EXPIRY_DATE, bean.getExpiryDate());
		if (bean.getIsActive() != 0)
			cv.put(DataStoragePlan.KEY_IS_ACTIVE, bean.getIsActive());
		if (bean.getIsPaid() != 0)
			cv.put(DataStoragePlan.KEY_IS_PAID, bean.getIsPaid());
		if (bean.getCreatedDate() != null) {
			cv.put(DataStoragePlan.KEY_CREATED_DATE, bean.getCreatedDate());
		}
		if (bean.getModifiedDate() != null)
			cv.put(DataStoragePlan.KEY_MODIFIED_DATE, bean.getModifiedDate());
		return cv;
	}

	/** Get ContentValues */

	private BeanStoragePlan setContentValues(ContentValues cv) {
		BeanStoragePlan bean = new BeanStoragePlan();
		// Reads each column by name: the four INTEGER columns through getAsLong and the ten TEXT
		// columns through getAsString, matching the types put by getContentValues.
		bean.setId(cv.getAsLong(DataStoragePlan.KEY_ID));
		bean.setTypeId(cv.getAsLong(DataStoragePlan.KEY_TYPE_ID));
		bean.setType(cv.getAsString(DataStoragePlan.KEY_TYPE));
		bean.setAmount(cv.getAsString(DataStoragePlan.KEY_AMOUNT));
		bean.setMaxUploads(cv.getAsString(DataStoragePlan.KEY_MAX_UPLOADS));
		bean.setMaxStorageSize(cv
				.getAsString(DataStoragePlan.KEY_MAX_STORAGE_SIZE));
		bean.setFromDate(cv.getAsString(DataStoragePlan.KEY_FROM_DATE));
		bean.setToDate(cv.getAsString(DataStoragePlan.KEY_TO_DATE));
		bean.setDetails(cv.getAsString(DataStoragePlan.KEY_DETAILS));
		bean.setExpiryDate(cv.getAsString(DataStoragePlan.KEY_EXPIRY_DATE));
		bean.setIsActive(cv.getAsLong(DataStoragePlan.KEY_IS_ACTIVE));
		bean.setIsPaid(cv.getAsLong(DataStoragePlan.KEY_IS_PAID));
		bean.setCreatedDate(cv.getAsString(DataStoragePlan.KEY_CREATED_DATE));
		bean.setModifiedDate(cv.getAsString(DataStoragePlan.KEY_MODIFIED_DATE));
		return bean;

	}

}
