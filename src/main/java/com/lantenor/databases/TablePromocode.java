/*
 * Stores promo codes in the PROMOCODE SQLite table. Beans become ContentValues, with zero numbers
 * and null strings dropped, and are written through the handler's replace; codes are marked used
 * by an UPDATE, and selectPromo turns matching rows back into beans. Every query or write builds
 * its own DatabaseHandler from the stored Context, so no connection is kept between calls.
 * DataPromocode holds the column names that the CREATE TABLE text and the queries share.
 */
package com.lantenor.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.lantenor.beans.BeanPromocode;

import java.util.LinkedList;

public class TablePromocode {

	public static abstract class DataPromocode implements BaseColumns {
		/**
		 * All nine columns, in schema order.
		 */
		public static final String[] projectionString = { DataPromocode.KEY_ID,DataPromocode.KEY_PROMO_CODE,
				DataPromocode.KEY_DISCOUNT_TYPE, DataPromocode.KEY_DISCOUNT, DataPromocode.KEY_DETAILS,
				DataPromocode.KEY_START_DATE, DataPromocode.KEY_END_DATE,DataPromocode.KEY_IS_USED,DataPromocode.KEY_CATEGORY_TYPE };
		public static final String TABLE = "PROMOCODE";
		/* All Table KEY */
		public static final String KEY_ID = "ID";
		public static final String KEY_PROMO_CODE = "PROMO_CODE";
		public static final String KEY_DISCOUNT_TYPE = "DISCOUNT_TYPE";
		public static final String KEY_DISCOUNT = "DISCOUNT";
		public static final String KEY_DETAILS = "DETAILS";
		public static final String KEY_START_DATE = "START_DATE";
		public static final String KEY_END_DATE = "END_DATE";
		public static final String KEY_IS_USED = "IS_USED";
		public static final String KEY_CATEGORY_TYPE = "CATEGORY_TYPE";
	}

	/**
	 * ID is declared INTEGER and named in PRIMARY KEY, which in SQLite makes it an alias of the
	 * rowid, so a row stored without ID receives one. PROMO_CODE has no unique rule, so one code
	 * can sit in several rows.
	 */
	public static final String SQL = ""
			+ "CREATE TABLE '"
			+ DataPromocode.TABLE
			+ "' ( "
			+ "'"
			+ DataPromocode.KEY_ID
			+ "' INTEGER, "
			+ "'"
			+ DataPromocode.KEY_PROMO_CODE
			+ "' TEXT, "
			+ "'"
			+ DataPromocode.KEY_DISCOUNT_TYPE
			+ "' TEXT, "
			+ "'"
			+ DataPromocode.KEY_DISCOUNT
			+ "' TEXT, "
			+ "'"
			+ DataPromocode.KEY_DETAILS
			+ "' TEXT, "
			+ "'"
			+ DataPromocode.KEY_START_DATE
			+ "' TEXT, "
			+ "'"
			+ DataPromocode.KEY_END_DATE
			+ "' TEXT, "
			+ "'"
			+ DataPromocode.KEY_IS_USED
			+ "' INTEGER, "
			+ "'"
			+ DataPromocode.KEY_CATEGORY_TYPE
			+ "' TEXT, "
			+ "PRIMARY KEY("
			+ DataPromocode.KEY_ID
			+ "));";

	Context c;

	public TablePromocode(Context c) {
		this.c = c;
	}

	/**
	 * SQLException is printed and swallowed, and nothing is returned, so callers such as
	 * updatePromoCode cannot tell whether the statement ran.
	 */
	public void runQuery(String query) {
		DatabaseHandler db = new DatabaseHandler(c);
		try {
			db.execSQL(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getContentValues leaves out zero and null fields, so those columns are absent from the
	 * written values.
	 */
	public void insert(BeanPromocode bean) {
		DatabaseHandler db = new DatabaseHandler(c);
		db.replace(DataPromocode.TABLE, getContentValues(bean));
	}
	
	public void updatePromoCode(String promocode) {
		// Double single quotes so the code stays inside the SQL string literal
		String escaped = String.valueOf(promocode).replace("'", "''");
		// Sets IS_USED to 1 on every row with this code; e.g. AB'1 becomes the literal 'AB''1',
		// and a null code becomes the text null through String.valueOf.
		String sql = "UPDATE " + DataPromocode.TABLE + " SET " + DataPromocode.KEY_IS_USED + " = '1' "
				+ "WHERE " + DataPromocode.KEY_PROMO_CODE + " = '" + escaped + "';";
		runQuery(sql);
	}

	/**
	 * One insert per element, each with a new handler; an empty list writes nothing.
	 */
	public void insertAll(LinkedList<BeanPromocode> list) {
		for (int i = 0; i < list.size(); i++) {
			insert(list.get(i));
		}
	}

	/** All Select Query */

	public LinkedList<ContentValues> selectAll() {
		// Returns the rows as the handler gives them, not as beans.
		String sql = "select * from " + DataPromocode.TABLE + " ;";
		DatabaseHandler db = new DatabaseHandler(c);
		return db.select(sql);
	}
	
	public LinkedList<BeanPromocode> selectPromo(String code) {
		// Double single quotes so the code stays inside the SQL string literal
		String escaped = String.valueOf(code).replace("'", "''");
		String sql = "select * from " + DataPromocode.TABLE + " where " + DataPromocode.KEY_PROMO_CODE + " = '" + escaped + "';";
		DatabaseHandler db = new DatabaseHandler(c);
		LinkedList<BeanPromocode> list = new LinkedList<BeanPromocode>();
		// An empty list comes back when no row matches, and one bean per row when a code is stored
		// more than once.
		LinkedList<ContentValues> listCV = db.select(sql);
		for(int i = 0; i < listCV.size(); i++) {
			list.add(setContentValues(listCV.get(i)));
		}
		return list;
		
	}

	/** Delete All Record/Row in the table */

	public void deleteAll() {
		DatabaseHandler db = new DatabaseHandler(c);
		db.deleteAll(DataPromocode.TABLE);
	}

	/** Set ContentValues */
	private ContentValues getContentValues(BeanPromocode bean) {

		ContentValues cv = new ContentValues();

		// A zero id is left out, so 0 is never written as an ID from a bean; the same zero test
		// drops a discount of 0 and an isUsed of 0.
		if (bean.getId() != 0)
			cv.put(DataPromocode.KEY_ID, bean.getId());
		if (bean.getPromoCode() != null) {
			cv.put(DataPromocode.KEY_PROMO_CODE, bean.getPromoCode());
		}
		if (bean.getDiscountType() != null)
			cv.put(DataPromocode.KEY_DISCOUNT_TYPE, bean.getDiscountType());
		if (bean.getDiscount() != 0)
			cv.put(DataPromocode.KEY_DISCOUNT, bean.getDiscount());
		if (bean.getDetails() != null) {
			cv.put(DataPromocode.KEY_DETAILS, bean.getDetails());
		}
		if (bean.getStartDate() != null)
			cv.put(DataPromocode.KEY_START_DATE, bean.getStartDate());
		if (bean.getEndDate() != null)
			cv.put(DataPromocode.KEY_END_DATE, bean.getEndDate());
		if (bean.getIsUsed() != 0)
			cv.put(DataPromocode.KEY_IS_USED, bean.getIsUsed());
		if (bean.getCategoryType() != null) {
			cv.put(DataPromocode.KEY_CATEGORY_TYPE, bean.getCategoryType());
		}
		return cv;
	}

	/** Get ContentValues */

	private BeanPromocode setContentValues(ContentValues cv) {
		BeanPromocode bean = new BeanPromocode();
		bean.setId(cv.getAsLong(DataPromocode.KEY_ID));
		bean.setPromoCode(cv.getAsString(DataPromocode.KEY_PROMO_CODE));
		bean.setDiscountType(cv.getAsString(DataPromocode.KEY_DISCOUNT_TYPE));
		bean.setDiscount(cv.getAsDouble(DataPromocode.KEY_DISCOUNT));
		bean.setDetails(cv.getAsString(DataPromocode.KEY_DETAILS));
		bean.setStartDate(cv.getAsString(DataPromocode.KEY_START_DATE));
		bean.setEndDate(cv.getAsString(DataPromocode.KEY_END_DATE));
		// The IS_USED and CATEGORY_TYPE reads are guarded, so an exception from either is printed
		// and the bean is still returned with the other fields set.
		try {
			bean.setIsUsed(cv.getAsLong(DataPromocode.KEY_IS_USED));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			bean.setCategoryType(cv.getAsString(DataPromocode.KEY_CATEGORY_TYPE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;

	}

}
