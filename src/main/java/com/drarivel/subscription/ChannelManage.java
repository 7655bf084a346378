/*
 * Wraps SQLHelper's channel table. getUserChannel reads the chosen channels sorted by orderId, and
 * saveUserChannel rewrites the table from a list, so what is saved is what is read back, in the
 * same order.
 */
package com.drarivel.subscription;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and saves the user's news channels.
 */
public class ChannelManage {
	private static ChannelManage channelManage;
	private final SQLHelper helper;

	private ChannelManage(SQLHelper helper) {
		this.helper = helper;
	}

	public static synchronized ChannelManage getManage(SQLHelper helper) {
		// One shared instance per helper: a call with another helper object replaces it.
		if (channelManage == null || channelManage.helper != helper) {
			channelManage = new ChannelManage(helper);
		}
		return channelManage;
	}

	/**
	 * The saved channels in the user's order; empty when none are saved.
	 */
	public List<ChannelItem> getUserChannel() {
		ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();
		// Only rows with selected equal to 1 come back, in ascending orderId.
		Cursor cursor = helper.getReadableDatabase().query(SQLHelper.TABLE_CHANNEL, null, SQLHelper.SELECTED + "=?",
				new String[] { "1" }, null, null, SQLHelper.ORDERID);
		try {
			while (cursor.moveToNext()) {
				ChannelItem item = new ChannelItem();
				item.setId(cursor.getInt(cursor.getColumnIndex(SQLHelper.ID)));
				item.setName(cursor.getString(cursor.getColumnIndex(SQLHelper.NAME)));
				item.setOrderId(cursor.getInt(cursor.getColumnIndex(SQLHelper.ORDERID)));
				item.setSelected(cursor.getInt(cursor.getColumnIndex(SQLHelper.SELECTED)));
				list.add(item);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Replaces the saved channels with these, in this order.
	 */
	public void saveUserChannel(List<ChannelItem> userList) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// All rows are deleted before the inserts and inside the transaction, so a failure
			// keeps the old rows; an empty list leaves the table empty.
			db.delete(SQLHelper.TABLE_CHANNEL, null, null);
			for (int i = 0; i < userList.size(); i++) {
				ContentValues values = new ContentValues();
				values.put(SQLHelper.ID, userList.get(i).getId());
				values.put(SQLHelper.NAME, userList.get(i).getName());
				// Positions become orderId 1, 2, 3 and so on, so reading back restores this list's
				// order; duplicate ids are stored twice.
				values.put(SQLHelper.ORDERID, i + 1);
				values.put(SQLHelper.SELECTED, 1);
				db.insert(SQLHelper.TABLE_CHANNEL, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
