/*
 * Reads phone rows from the device contacts provider, taking name, number and sort key and
 * ordering them by sort key with localized collation. getCondition builds a text filter over the
 * same three columns, while getPhoneContactsCount and getPhoneContacts each run the query with no
 * selection. getPhoneContacts turns each row into a ContactBean and keeps only mobile numbers of a
 * fixed shape. Both query methods swallow exceptions, so a failure yields 0 or the list built so
 * far.
 */
package com.cyveren.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cyveren.bean.ContactBean;

import java.util.ArrayList;

public class PhoneContract {
    private static final String SORT_KEY = "sort_key";

    /**
     * Returns null for null or empty text, otherwise a LIKE clause on name, number and sort key;
     * for "ab" each column is tested with like '%ab%', joined by or.
     */
    public static String getCondition(String searchText) {
        String condition = null;
        // "".equals(null) is false rather than throwing, so the null test after it still runs
        // before replace is called.
        if ("".equals(searchText) == false && searchText != null) {
            // single quotes are doubled so the text stays inside the LIKE literal
            String escaped = searchText.replace("'", "''");
            condition =
                    ContactsContract.Contacts.DISPLAY_NAME + " like" + " '%" + escaped + "%' or "
                            + ContactsContract.CommonDataKinds.Phone.NUMBER + " like" + " '%" + escaped
                            + "%' or "

                            + SORT_KEY + " like" + " '%" + escaped + "%'";
        }

        return condition;
    }
    /**
     * Gives 0 when the query returns null or throws; otherwise the cursor is closed in finally
     * after its count has been read.
     */
    public static int getPhoneContactsCount(Context context) {
        try {
            // 获取手机联系人
            ContentResolver resolver = context.getContentResolver();
            String[] PHONES_PROJECTION =
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, SORT_KEY};
            // 获取手机联系人
            Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, SORT_KEY
                    + " COLLATE LOCALIZED asc");
            if (phoneCursor != null) {
                try {
                    return phoneCursor.getCount();
                } finally {
                    phoneCursor.close();
                }
            }
        } catch (Exception e) {

        }
        return 0;

    }

    /**
     * Unlike the other methods this is an instance method, so callers need a PhoneContract object.
     */
    public ArrayList<ContactBean> getPhoneContacts(Context context) {
        ArrayList<ContactBean> mPhoneList = new ArrayList<ContactBean>();
        try {
            // 获取手机联系人
            ContentResolver resolver = context.getContentResolver();
            String[] PHONES_PROJECTION =
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, SORT_KEY};
            // 获取手机联系人
            Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, SORT_KEY
                    + " COLLATE LOCALIZED asc");
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    ContactBean bean = new ContactBean();
                    bean.parse(phoneCursor);
                    // Keeps only numbers that ContactBean.parse reads as exactly 11 characters
                    // starting with "1", so "13800000000" passes while "+8613800000000" or a
                    // number with spaces is dropped.
                    if (bean.mobile != null && bean.mobile.length() > 0) {
                        if(bean.mobile.length() ==11 && bean.mobile.startsWith("1")){
                            mPhoneList.add(bean);
                        }
                    }

                }
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
                return mPhoneList;
            }
        } catch (Exception e) {

        }
        return mPhoneList;
    }

}
