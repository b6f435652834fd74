/*
 * A phone-book contact built from a contacts cursor on top of the user fields. Equality is by
 * mobile number only.
 */
package com.cyveren.bean;

import android.database.Cursor;

import com.cyveren.lib.util.Tools;

public class ContactBean extends UserBean {

    private static final long serialVersionUID = 7003952806405842217L;
    /**
     * 通讯录中联系人的姓名
     */
    public String name;
    /**
     * 通讯录中联系人姓名的拼音
     */
    public String cnCharactName = "";

    public boolean isFriend;

    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    private static final int PHONES_NUMBER_INDEX = 1;

    private static final int PHONES_PINYIN = 2;

    /**
     * The cursor's columns must be in this order: display name at 0, number at 1, pinyin at 2. A
     * query with another projection order would swap the fields.
     */
    public void parse(Cursor cursor) {
        mobile = cursor.getString(PHONES_NUMBER_INDEX);
        name = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
        cnCharactName = cursor.getString(PHONES_PINYIN);

    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ContactBean) {
            ContactBean currentBean = (ContactBean) o;
            result = (Tools.isEmptyString(currentBean.mobile) || Tools
                    .isEmptyString(this.mobile)) ? false : currentBean.mobile
                    .equals(this.mobile);
        } else {
            result = super.equals(o);
        }
        return result;
    }

}
