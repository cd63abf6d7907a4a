package com.cyveren.yummydiary.common;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the verification code out of a received SMS.
 */
public class SMSMessageMacther {
	/**
	 * A group of 4 to 8 digits standing alone, so phone numbers and dates do not match.
	 */
	private static final Pattern CODE = Pattern.compile("(?<![0-9])[0-9]{4,8}(?![0-9])");

	/**
	 * The first code in the text of an SMS_RECEIVED intent, or null when it holds none.
	 */
	public static String find(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.get("pdus") == null) {
			return null;
		}
		String format = bundle.getString("format");
		StringBuilder body = new StringBuilder();
		for (Object pdu : (Object[]) bundle.get("pdus")) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format == null ? SmsMessage.FORMAT_3GPP : format);
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		Matcher matcher = CODE.matcher(body);
		return matcher.find() ? matcher.group() : null;
	}
}
