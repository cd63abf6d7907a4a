/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): base activity of map screens. */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    public boolean initMapActivity(BMapManager manager) {
        return manager != null;
    }

    protected abstract boolean isRouteDisplayed();
}
