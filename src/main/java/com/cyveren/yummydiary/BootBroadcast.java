package com.cyveren.yummydiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyveren.user.UserInfo;

public class BootBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts BackgroundService only for a logged-in user; otherwise the broadcast is ignored.
		if(UserInfo.getInstance(context).hasLogin())
			context.startService(new Intent(context, BackgroundService.class));
	}

}
