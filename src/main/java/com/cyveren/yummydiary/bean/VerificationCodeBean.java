/*
 * A data holder with four public fields and no parsing logic of its own.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

public class VerificationCodeBean extends Bean {
	private static final long serialVersionUID = 3970788425498159209L;
	public int n;
	public String u;
	public int t;
	public String k;
}
