package com.cyveren.social.renren;

import com.cyveren.webapi.bean.Bean;

/**
 * A Renren friend as friends.getFriends returns it.
 */
public class RenrenUserBean extends Bean {
	private static final long serialVersionUID = 2715617386310672409L;
	public String id;
	public String name;
	public String tinyurl;
}
