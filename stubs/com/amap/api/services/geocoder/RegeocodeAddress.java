/* Stand-in for the AMap search SDK (com.amap.api.services.geocoder): an address known down to the city; the finer
   parts (district, township, roads, street number) are empty. */
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private final String province;
    private final String city;
    private final String formatAddress;

    RegeocodeAddress(String province, String city, String formatAddress) {
        this.province = province;
        this.city = city;
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getDistrict() {
        return "";
    }

    public String getTownship() {
        return "";
    }

    public List<String> getRoads() {
        return new ArrayList<String>();
    }

    public String getStreetNumber() {
        return "";
    }
}
