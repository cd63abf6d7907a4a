package com.cyveren.social.sinaweibo;

import com.cyveren.webapi.bean.Bean;

/**
 * A Sina Weibo user as users/show.json and the friend lists return it.
 */
public class UserMessage extends Bean {
	private static final long serialVersionUID = 5207911373823914811L;
	public String id;
	public String screen_name;
	public String name;
	public String profile_image_url;
	public String avatar_large;
	public String description;
	/** "m" or "f" */
	public String gender;
	public String location;
	public String city;

	/**
	 * 0 for "f", 1 otherwise, like SinaWeibo.gender.
	 */
	public int getGender() {
		return "f".equals(gender) ? 0 : 1;
	}
}
