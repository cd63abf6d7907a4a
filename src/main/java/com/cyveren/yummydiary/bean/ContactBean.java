/*
 * Represents a phone contact read from a Cursor, on top of the inherited user fields. Two contacts
 * are compared by mobile number.
 */
package com.cyveren.yummydiary.bean;

import android.database.Cursor;

import com.cyveren.lib.util.Tools;

public class ContactBean extends Users.User {
    private static final long serialVersionUID = 7003952806405842217L;

    // 联系人显示名称
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    // 电话号码
    private static final int PHONES_NUMBER_INDEX = 1;
    // 联系人姓名拼音
    private static final int PHONES_PINYIN = 2;
    
    public String cnCharactName = "";
    
    public String name;
    public int cid;
    
    public boolean isFriend;
    
    /**
     * Reads fixed cursor columns 0 to 2, so the query's projection must list name, number and
     * pinyin in that order. Spaces are stripped from the number, so "138 0000" becomes "1380000".
     * cid stays 0 unless raw_contact_id is found at a column index above zero.
     */
    public void parse(Cursor cursor){
        mobile = cursor.getString(PHONES_NUMBER_INDEX).replaceAll(" ", "");
        name = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
        cnCharactName = cursor.getString(PHONES_PINYIN);
        final int cIdIdx = cursor.getColumnIndex("raw_contact_id");
        if (cIdIdx > 0) {
            cid = cursor.getInt(cIdIdx);
        }
    }
    
    /**
     * Two ContactBeans are equal only when both mobiles are non-empty according to
     * Tools.isEmptyString and match exactly. Any other type of object falls through to
     * super.equals.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ContactBean){
            ContactBean b = ((ContactBean)o);
            if(Tools.isEmptyString(b.mobile) || Tools.isEmptyString(mobile))
                return false;
            else 
                return b.mobile.equals(mobile);
        }else
            return super.equals(o);
    }
}
