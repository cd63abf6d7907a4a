/* Stand-in for the AMap search SDK (com.amap.api.services.geocoder): forward-geocoding answer (never produced). */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
