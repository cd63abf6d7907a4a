/*
 * Holds a phone contact's name and number, with no JSON parsing of its own.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

public class PhoneContactsBean extends Bean
{
	private static final long serialVersionUID = -6040565292696896420L;

	public String name;

	public String number;
}
