/*
 * Sets the verification mark inside a user-photo view from a verified code: 0 hides the mark, 1
 * and 2 show it with two different drawables, and any other value leaves it untouched.
 */
package com.cyveren.yummydiary.widget;

import android.view.View;
import android.widget.ImageView;

import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Users;

public class UserPhotoHelper {

    public static void setVerifiedMark(View userPhotoView, Users.UserBasic userBean) {
        // Reads only the verified field of userBean.
        setVerifiedMark(userPhotoView, userBean.verified);
    }

    public static void setVerifiedMark(View userPhotoView, int verified) {
        ImageView imgMark = (ImageView) userPhotoView.findViewById(R.id.user_photo_img_mark);
        if (verified == 0) {// 标识没有
            imgMark.setVisibility(View.GONE);
        } else if (verified == 1) {
            imgMark.setVisibility(View.VISIBLE);
            imgMark.setImageResource(R.drawable.presonal_mark);
        } else if (verified == 2) {
            imgMark.setVisibility(View.VISIBLE);
            imgMark.setImageResource(R.drawable.business_mark);
        }
    }

}
