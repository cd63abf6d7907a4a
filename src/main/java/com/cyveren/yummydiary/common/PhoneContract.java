/*
 * Reads phone-number rows from the device contacts provider and builds a text filter over such
 * rows. getCondition turns a search string into a LIKE clause over name, number and sort key, or
 * null for empty input. The two list methods run the same projection query sorted by sort key,
 * parse each row with ContactBean.parse, and keep only rows whose mobile starts with "1". One
 * returns the parsed contacts and the other copies them into Users.User entries.
 */
package com.cyveren.yummydiary.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.cyveren.yummydiary.bean.ContactBean;
import com.cyveren.yummydiary.bean.Users;

import java.util.ArrayList;

public class PhoneContract {

	/**
	 * Example: search a'b gives display_name like '%a''b%' or data1 like '%a''b%' or sort_key like
	 * '%a''b%'.
	 */
	public static String getCondition(String search) {
		if (search != null && !"".equals(search)) {
			// escape quotes so the search text cannot break out of the LIKE literals
			String escaped = search == null ? null : search.replace("'", "''");
			StringBuilder sb = new StringBuilder();
			sb.append("display_name like '%");
			sb.append(escaped);
			sb.append("%'");
			sb.append(" or ");
			sb.append("data1 like '%");
			sb.append(escaped);
			sb.append("%'");
			sb.append(" or ");
			sb.append("sort_key like '%");
			sb.append(escaped);
			sb.append("%'");
			return sb.toString();
		} else {
			return null;
		}
	}

	public ArrayList<Users.UserBasic> getPhoneUsers(Context context) {
		ArrayList<Users.UserBasic> contracts = new ArrayList<Users.UserBasic>();
		ContentResolver cr = context.getContentResolver();

		String[] projection = new String[] { "display_name", "data1", "sort_key", "raw_contact_id", };

		Cursor contractsCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
		// A null cursor yields an empty list.
		if (contractsCursor != null) {
			while (contractsCursor.moveToNext()) {
				Users.User user = new Users.User();
				ContactBean contact = new ContactBean();

				contact.parse(contractsCursor);
				// Rows with a null or empty mobile, or one not starting with "1", are skipped.
				if (contact.mobile != null && contact.mobile.length() > 0 && contact.mobile.startsWith("1")) {
					user.nick = contact.name;
					user.phone_contact_name = contact.name;
					user.mobile = contact.mobile;
					user.cnCharactName = contact.cnCharactName;
					user.cnFullCharactName = contact.cnFullCharactName;
					// The contact id is negated, so cid 42 becomes user_id -42, and no photo is
					// set.
					user.user_id = 0 - contact.cid;
					user.user_photo = null;
					contracts.add(user);
				}
			}
			contractsCursor.close();
		}
		return contracts;
	}

	public ArrayList<ContactBean> getPhoneContacts(Context context) {
		ArrayList<ContactBean> contracts = new ArrayList<ContactBean>();
		ContentResolver cr = context.getContentResolver();

		String[] projection = new String[] { "display_name", "data1", "sort_key", "raw_contact_id", };

		Cursor contractsCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
		if (contractsCursor != null) {
			while (contractsCursor.moveToNext()) {
				ContactBean contact = new ContactBean();
				contact.parse(contractsCursor);
				if (contact.mobile != null && contact.mobile.length() > 0 && contact.mobile.startsWith("1")) {
					contracts.add(contact);
				}
			}
			contractsCursor.close();
		}
		return contracts;
	}

}
