/*
 * Two static upload overloads take a URL with either a message or an exception.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

public class ErrorLog {

    public static void upload(Context context, String url, String info){}

    public static void upload(Context context, String url, Exception e){}

}
