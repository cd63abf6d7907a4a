/*
 * A Serializable holder that pairs an image URL with its footprint and the image's index within
 * that footprint.
 */
package com.cyveren.yummydiary.maps;

import com.cyveren.yummydiary.bean.UserFootprintsBean;

import java.io.Serializable;

public class Images implements Serializable {

	private static final long serialVersionUID = 3196157610533147783L;
	
	public int indexOfImages = 0;

	/** image url**/
	public String url;
	public UserFootprintsBean.UserFootprintBean footprintBean;
}
