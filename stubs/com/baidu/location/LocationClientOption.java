/* Stand-in for the Baidu location SDK (com.baidu.location): request options; the stand-in's single fix needs none. */
package com.baidu.location;

public class LocationClientOption {
    public LocationClientOption() {
    }

    public void setAddrType(String s) {
    }

    public void setOpenGps(boolean b) {
    }

    public void setServiceName(String s) {
    }

    public void setPoiExtraInfo(boolean b) {
    }

    public void setPriority(int p) {
    }

    public void setCoorType(String s) {
    }

    public void setScanSpan(int ms) {
    }

    public void disableCache(boolean b) {
    }
}
