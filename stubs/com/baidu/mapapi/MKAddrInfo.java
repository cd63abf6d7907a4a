/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): reverse-geocoding result. */
package com.baidu.mapapi;

public class MKAddrInfo {
    public String strAddr;
    public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
