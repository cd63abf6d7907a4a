/*
 * Holder for integer latitude and longitude plus an address text.
 */
package com.cyveren.yummydiary.bean;

public class GeoPointBean {

	public int lat;
	public int lon;
	public String address;
	
}
