/*
 * Starts BackgroundService on any broadcast this receiver gets, regardless of login, after logging
 * the action.
 */
package com.cyveren.yummydiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.util.Logger;

/**
 * 开机启动消息服务的广播
 */
public class BootBroadcastPush extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e("##BootBroadcastPush : "+intent.getAction());
        context.startService(new Intent(context,BackgroundService.class));
    }
}
