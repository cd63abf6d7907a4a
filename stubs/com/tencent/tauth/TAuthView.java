/* Stand-in for QQ Connect's old authorization page (com.tencent.tauth): approves at once as the user would,
   broadcasting "com.tencent.auth.BROWSER" with a new access token and its lifetime, then closes. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TAuthView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent approved = new Intent("com.tencent.auth.BROWSER");
        approved.putExtra("access_token", TencentOpenAPI.newToken());
        approved.putExtra("expires_in", String.valueOf(TencentOpenAPI.EXPIRES_IN));
        sendBroadcast(approved);
        finish();
    }
}
