/*
 * Lets the user submit a new place, with name, address and phone, at a coordinate and returns the
 * created location to the caller. Coordinates come from the intent; when both are non-zero they
 * are reverse-geocoded to fill the address, and when no address is passed a location fix is
 * requested. A map screen can pick new coordinates, which clears the address and geocodes again.
 * One LocationMgr observer updates the coordinates, city and address, and a successful submission
 * finishes with the location as the result.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.widget.TitleBar;

public class AddLocationActivity extends BaseActivity {

    /**
     * Matches the map screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 23582;
    private double lat;
    private double lon;
    /**
     * cityId is set only from a reverse-geocode result and is sent with the submission; until then
     * it is null.
     */
    private String address, cityName, cityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_location);
        // getDoubleExtra returns 0 when an extra is missing, so zero coordinates are treated as
        // absent below.
        lat = getIntent().getDoubleExtra("lat", 0d);
        lon = getIntent().getDoubleExtra("lon", 0d);
        address = getIntent().getStringExtra("address");
        cityName = getIntent().getStringExtra("cityName");
        String name = getIntent().getStringExtra("name");

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);

        TextView title = (TextView) View.inflate(context, R.layout.v_title_text, null);
        title.setText("添加餐厅");
        titleBar.addLeftView(title);

        placeName = (EditText) findViewById(R.id.place_name);
        placeAddress = (EditText) findViewById(R.id.place_address);
        placeTel = (EditText) findViewById(R.id.place_tel);
        // Both values must be non-zero for the point to count as known.
        if(lat != 0 && lon != 0){
            LocationMgr.regist(locationObserver);
            LocationMgr.getInstance().reverseGeocode(lat, lon);
        }
        findViewById(R.id.add_location_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = placeName.getEditableText().toString().trim();
                if (Tools.isEmptyString(name))
                    Toast.makeText(context, "请输入名称", Toast.LENGTH_SHORT).show();
                else
                    requestAddNewLocation(name);
            }
        });
        placeName.setText(name);
        findViewById(R.id.add_location_map).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AddLocationMapActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        // With no address passed in, a fresh location fix is requested; otherwise the given
        // address is shown.
        if (Tools.isEmptyString(address)) {
            startLocation(false);
        } else {
            placeAddress.setText(address);
        }
    }

    /**
     * Shows a progress dialog, registers the observer and asks LocationMgr for a fix; the observer
     * callbacks dismiss the dialog.
     */
    private void startLocation(boolean isFriend) {
        Common.showProgress(context, false);
        LocationMgr.regist(locationObserver);
        LocationMgr.getInstance().requestLocation(context, isFriend);
    }

    /**
     * Sends name, coordinates, city id, address and phone. An empty address field falls back to
     * the address in LocationMgr's cache.
     */
    private void requestAddNewLocation(String name) {
        String tempAddress = placeAddress.getEditableText().toString().trim();
        if(Tools.isEmptyString(tempAddress)){
            tempAddress = LocationMgr.getInstance().getCache().address;
        }
        Common.showProgress(context, "提交餐厅", "提交中,请稍侯");
        final String address = tempAddress;
        Protocol p = WebAPI.addLocation(context, name, lat, lon, cityId, tempAddress, placeTel.getEditableText()
                .toString().trim());
        p.startTrans(new Protocol.OnJsonProtocolResult(Businesses.Location.class) {

            @Override
            public void onResult(Bean result) {
                final Businesses.Location location = (Businesses.Location) result;
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                        Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                    }
                });
                // The location returned by the server is given the address and city name from this
                // screen before being handed back.
                Businesses.BusinessBasic bussiness = new Businesses.BusinessBasic();
                bussiness.location = location;
                bussiness.location.address = address;
                bussiness.location.city_name = cityName;
                // Runs on the network callback thread; next sets the result and finishes the
                // screen.
                next(bussiness);
            }

            @Override
            public void onException(final Exception e) {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                        // Server errors show their own message; any other failure shows a generic
                        // one.
                        if (e instanceof WebAPIException) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "提交失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Returns the place under "diary_location" with RESULT_OK and closes the screen.
     */
    private void next(Businesses.BusinessBasic location){
        Intent intent = new Intent();
        intent.putExtra("diary_location", location);
        setResult(RESULT_OK, intent);
        finish();
    }

    private EditText placeName, placeAddress, placeTel;
    /**
     * One observer shared by every LocationMgr request made from this screen.
     */
    private LocationMgr.LocationObserver locationObserver = new LocationMgr.LocationObserver() {

        @Override
        public void onLocationFailed() {
            // Stops listening after a failure so no further updates arrive.
            LocationMgr.getInstance().removeLocationListener();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Common.dismissProgress();
                    Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onLocationChanged(final LocationMgr.LocationCacheBean location) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A fix updates the coordinates used by the submission and passed to the map
                    // screen.
                    lat = location.lat;
                    lon = location.lon;
                    cityName = location.cityName;
                    Common.dismissProgress();
                }
            });
        }

        @Override
        public void onGetAddress(final LocationMgr.LocationCacheBean location) {
            // cityId and cityName are set on the callback thread before the address is posted to
            // the field.
            cityId = location.cityId;
            cityName = location.cityName;
            LocationMgr.getInstance().removeLocationListener();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Common.dismissProgress();
                    placeAddress.setText(location.address);
                }
            });
        }

        @Override
        public void onGetAddressFailed() {
            LocationMgr.getInstance().removeLocationListener();
            Common.dismissProgress();
        }
    };

    @Override
    public void free() {
        // Unregisters the observer so LocationMgr stops calling into this screen.
        LocationMgr.unregist(locationObserver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // The defaults are the current values, so a missing extra reads as unchanged; only a
            // changed point clears the address and starts a new reverse geocode.
            final double lat = data.getDoubleExtra("lat", this.lat);
            final double lon = data.getDoubleExtra("lon", this.lon);
            if(lat != this.lat || lon != this.lon){
                placeAddress.setText("");
                this.lat = lat;
                this.lon = lon;
                Common.showProgress(context, false);
                LocationMgr.regist(locationObserver);
                LocationMgr.getInstance().reverseGeocode(lat, lon);
            }
        }
    }
}
