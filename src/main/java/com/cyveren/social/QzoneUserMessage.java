/*
 * Holds the QZone user profile fields and derives a city name and a numeric gender from them.
 */
package com.cyveren.social;

import android.text.TextUtils;

import com.cyveren.webapi.bean.Bean;

public class QzoneUserMessage extends Bean {
	private static final long serialVersionUID = -2471017528309476436L;
	public int ret;
	public String msg;
	public String nickname;
	public String figureurl;
	public String figureurl_1;
	public String figureurl_2;
	public String figureurl_qq_1;
	public String figureurl_qq_2;
	public String gender;
	public String province;
	public String city;
	public int vip;
	public int level;
	public int is_yellow_vip;
	public int is_yellow_year_vip;
	public int yellow_vip_level;

	/**
	 * For the municipalities Beijing, Tianjin, Chongqing and Shanghai the province is returned;
	 * otherwise the city field is.
	 */
	public String getCity() {
		if(province.contains("北京")||province.contains("天津")||province.contains("重庆")||province.contains("上海")){
			return province;
		}else{
			return city;
		}
	}
	//用于获取用户性别
	public int getGender(){
		// Returns 1 only for the male value, and 0 for anything else, including null or empty.
		return !TextUtils.isEmpty(gender) && gender.equals("男") ? 1 : 0 ;
	}
	
}
