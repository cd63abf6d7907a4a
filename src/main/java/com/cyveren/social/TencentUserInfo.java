package com.cyveren.social;

import com.cyveren.webapi.bean.Bean;

/**
 * A Tencent Weibo user as user/info returns it under "data".
 */
public class TencentUserInfo extends Bean {
	private static final long serialVersionUID = -4377153470232125590L;
	public String openid;
	public String name;
	public String nick;
	/** Avatar URL without its size suffix ("/180" asks for 180 px) */
	public String head;
	/** "1" male, "0" female, as UserInfo.gender */
	public String sex;
}
