/*
 * Persists stored-file records in the STORED_FILE SQLite table. getContentValues turns a bean into
 * ContentValues, skipping zero ids and null strings, and insert writes them with the handler's
 * replace. selectAll returns the rows as ContentValues, and setContentValues maps one row back
 * into a bean. The Context kept from construction is the only shared state: each database call
 * builds a fresh DatabaseHandler from it.
 */
package com.lantenor.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.lantenor.beans.BeanStoredFile;

import java.util.LinkedList;

public class TableStoredFile {

	public static abstract class DataStoredFile implements BaseColumns {
		/**
		 * Thirteen column names in schema order; the trailing comma before the brace is allowed in
		 * a Java array initializer.
		 */
		public static final String[] projectionString = { DataStoredFile.KEY_ID, DataStoredFile.KEY_UPLOAD_BY,
				DataStoredFile.KEY_CONSUMER_USER_ID, DataStoredFile.KEY_CATEGORY_ID, DataStoredFile.KEY_PACKAGE_NAME,
				DataStoredFile.KEY_DESCRIPTION, DataStoredFile.KEY_STORAGE_URL, DataStoredFile.KEY_TYPE_ID, DataStoredFile.KEY_SUB_TYPE_ID,
				DataStoredFile.KEY_TAGS, DataStoredFile.KEY_USER_TYPE, DataStoredFile.KEY_CREATED_DATE, DataStoredFile.KEY_MODIFIED_DATE,};
		public static final String TABLE = "STORED_FILE";
		/* All Table KEY */
		public static final String KEY_ID = "ID";
		public static final String KEY_UPLOAD_BY = "UPLOAD_BY";
		public static final String KEY_CONSUMER_USER_ID = "CONSUMER_USER_ID";
		public static final String KEY_CATEGORY_ID = "CATEGORY_ID";
		public static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
		public static final String KEY_DESCRIPTION = "DESCRIPTION";
		public static final String KEY_STORAGE_URL = "STORAGE_URL";
		public static final String KEY_TYPE_ID = "TYPE_ID";
		public static final String KEY_SUB_TYPE_ID = "SUB_TYPE_ID";
		public static final String KEY_TAGS = "TAGS";
		public static final String KEY_USER_TYPE = "USER_TYPE";
		public static final String KEY_CREATED_DATE = "CREATED_DATE";
		public static final String KEY_MODIFIED_DATE = "MODIFIED_DATE";
	}

	/**
	 * ID, CONSUMER_USER_ID, CATEGORY_ID, TYPE_ID and SUB_TYPE_ID are INTEGER, the others TEXT.
	 * Because ID is an INTEGER column named in PRIMARY KEY, SQLite treats it as the rowid, so a
	 * row stored without ID receives one.
	 */
	public static final String SQL = ""
			+ "CREATE TABLE '"
			+ DataStoredFile.TABLE
			+ "' ( "
			+ "'"
			+ DataStoredFile.KEY_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoredFile.KEY_UPLOAD_BY
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_CONSUMER_USER_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoredFile.KEY_CATEGORY_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoredFile.KEY_PACKAGE_NAME
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_DESCRIPTION
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_STORAGE_URL
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_TYPE_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoredFile.KEY_SUB_TYPE_ID
			+ "' INTEGER, "
			+ "'"
			+ DataStoredFile.KEY_TAGS
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_USER_TYPE
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_CREATED_DATE
			+ "' TEXT, "
			+ "'"
			+ DataStoredFile.KEY_MODIFIED_DATE
			+ "' TEXT, "
			+ "PRIMARY KEY("
			+ DataStoredFile.KEY_ID
			+ "));";

	Context c;

	public TableStoredFile(Context c) {
		this.c = c;
	}

	/**
	 * Only SQLException is caught; any other exception type still reaches the caller.
	 */
	public boolean runQuery(String query) {
		DatabaseHandler db = new DatabaseHandler(c);
		try {
			db.execSQL(query);
			return true;
		} catch (SQLException e) {
			// Errors are printed and reported as false, so the caller can tell whether the statement ran.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The written values hold only the fields that pass the zero and null tests in
	 * getContentValues.
	 */
	public void insert(BeanStoredFile bean) {
		DatabaseHandler db = new DatabaseHandler(c);
		db.replace(DataStoredFile.TABLE, getContentValues(bean));
	}

	/**
	 * One insert per element, each opening its own handler; order follows the list.
	 */
	public void insertAll(LinkedList<BeanStoredFile> list) {
		for (int i = 0; i < list.size(); i++) {
			insert(list.get(i));
		}
	}

	/** All Select Query */

	public LinkedList<ContentValues> selectAll() {
		// Rows come back as the handler's ContentValues, not as beans.
		String sql = "select * from " + DataStoredFile.TABLE + ";";
		DatabaseHandler db = new DatabaseHandler(c);
		return db.select(sql);
	}
	
	/** Delete All Record/Row in the table */

	public void deleteAll() {
		// Clears the table by name through the handler.
		DatabaseHandler db = new DatabaseHandler(c);
		db.deleteAll(DataStoredFile.TABLE);
	}

	/** Set ContentValues */
	private ContentValues getContentValues(BeanStoredFile bean) {

		ContentValues cv = new ContentValues();

		// Each numeric id is written only when non-zero and each string only when non-null; e.g. a
		// bean with categoryId 0 and null tags yields values without CATEGORY_ID and TAGS.
		if (bean.getId() != 0)
			cv.put(DataStoredFile.KEY_ID, bean.getId());

		if (bean.getUploadBy() != null)
			cv.put(DataStoredFile.KEY_UPLOAD_BY, bean.getUploadBy());

		if (bean.getConsumerUserId() != 0)
			cv.put(DataStoredFile.KEY_CONSUMER_USER_ID,
					bean.getConsumerUserId());

		if (bean.getCategoryId() != 0)
			cv.put(DataStoredFile.KEY_CATEGORY_ID, bean.getCategoryId());

		if (bean.getPackageName() != null)
			cv.put(DataStoredFile.KEY_PACKAGE_NAME, bean.getPackageName());

		if (bean.getDescription() != null)
			cv.put(DataStoredFile.KEY_DESCRIPTION, bean.getDescription());

		if (bean.getStorageUrl() != null)
			cv.put(DataStoredFile.KEY_STORAGE_URL, bean.getStorageUrl());

		if (bean.getTypeId() != 0)
			cv.put(DataStoredFile.KEY_TYPE_ID, bean.getTypeId());

		if (bean.getSubTypeId() != 0)
			cv.put(DataStoredFile.KEY_SUB_TYPE_ID, bean.getSubTypeId());

		if (bean.getTags() != null)
			cv.put(DataStoredFile.KEY_TAGS, bean.getTags());

		if (bean.getUserType() != null)
			cv.put(DataStoredFile.KEY_USER_TYPE, bean.getUserType());

		if (bean.getCreatedDate() != null)
			cv.put(DataStoredFile.KEY_CREATED_DATE, bean.getCreatedDate());

		if (bean.getModifiedDate() != null)
			cv.put(DataStoredFile.KEY_MODIFIED_DATE, bean.getModifiedDate());

		return cv;
	}

	/** Get ContentValues */

	private BeanStoredFile setContentValues(ContentValues cv) {
		BeanStoredFile bean = new BeanStoredFile();

		// Mirrors getContentValues column by column: the five INTEGER columns are read with
		// getAsLong and the eight TEXT columns with getAsString.
		bean.setId(cv.getAsLong(DataStoredFile.KEY_ID));
		bean.setUploadBy(cv.getAsString(DataStoredFile.KEY_UPLOAD_BY));
		bean.setConsumerUserId(cv
				.getAsLong(DataStoredFile.KEY_CONSUMER_USER_ID));
		bean.setCategoryId(cv.getAsLong(DataStoredFile.KEY_CATEGORY_ID));
		bean.setPackageName(cv.getAsString(DataStoredFile.KEY_PACKAGE_NAME));
		bean.setDescription(cv.getAsString(DataStoredFile.KEY_DESCRIPTION));
		bean.setStorageUrl(cv.getAsString(DataStoredFile.KEY_STORAGE_URL));
		bean.setTypeId(cv.getAsLong(DataStoredFile.KEY_TYPE_ID));
		bean.setSubTypeId(cv.getAsLong(DataStoredFile.KEY_SUB_TYPE_ID));
		bean.setTags(cv.getAsString(DataStoredFile.KEY_TAGS));
		bean.setUserType(cv.getAsString(DataStoredFile.KEY_USER_TYPE));
		bean.setCreatedDate(cv.getAsString(DataStoredFile.KEY_CREATED_DATE));
		bean.setModifiedDate(cv.getAsString(DataStoredFile.KEY_MODIFIED_DATE));

		return bean;

	}

}
