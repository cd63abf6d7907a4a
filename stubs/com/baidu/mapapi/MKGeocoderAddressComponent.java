/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): the parts of a reverse-geocoded address. */
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
    public String city;
    public String district;
    public String street;
    public String streetNumber;
}
