/*
 * Plain field holder with no parsing of its own; UserLoginBean fills one per social_accounts entry
 * through ReflectionFactory.create.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

public class SocialTokenBean extends Bean {

	private static final long serialVersionUID = -8615684838271817192L;

	public int channel;
	public String token;
	public long expire_in;
	public String nick;
	public String auid;
}
