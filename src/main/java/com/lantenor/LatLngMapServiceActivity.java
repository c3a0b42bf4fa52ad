/*
 * Lets the user pick a location either by panning the map or by choosing an address suggestion,
 * then passes the point on to AddAddressActivity. The map loads asynchronously, and onMapReady
 * centres it on coordinates saved in shared preferences. A suggestion only recentres the camera.
 * The button reads whatever point sits at the map's middle, looks up its address and starts the
 * next screen for a result. When that screen replies, its outcome is passed back as OK or
 * cancelled and this activity finishes, so both handlers depend on mMap having been set by
 * onMapReady first.
 */
package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.jalribex.lib_project.CommonUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lantenor.custome.DelayAutoCompleteTextView;
import com.lantenor.utils.GeoAutoCompleteAdapter;
import com.lantenor.utils.GeoSearchResult;
import com.lantenor.utils.GlobalData;

public class LatLngMapServiceActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; the button handler and showPinOnMap both use it without
     * checking.
     */
    private GoogleMap mMap;
    Button btAddress;
    /**
     * Set from the saved preferences when the map loads, then overwritten from the map's middle
     * point on each button press.
     */
    double lat, lng;
    Toolbar toolbar;
    Context context;

    /**
     * Request code for AddAddressActivity, matched in onActivityResult to tell its reply apart.
     */
    private static final int ACTIVITY_CODE = 101;
    private DelayAutoCompleteTextView geo_autocomplete;
    private ImageView geo_autocomplete_clear;
    /**
     * Minimum number of typed characters before suggestions are fetched: with 2, typing "ab"
     * starts a lookup but "a" alone does not.
     */
    private Integer THRESHOLD = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lat_lng_maps);
        GlobalData.activitiesList.add(this);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        context = this;
        toolbar = GlobalData.initToolBar(LatLngMapServiceActivity.this, "Select Address Location", true);
        // The map is delivered later through onMapReady, after onCreate has returned.
        mapFragment.getMapAsync(this);
        btAddress = (Button) findViewById(R.id.btAddress);
        btAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen point is the current map middle, not the last picked suggestion, so
                // panning after a suggestion changes what is sent.
                LatLng latLng = GlobalData.getMiddlePoint(mMap);
                lat = latLng.latitude;
                lng = latLng.longitude;

                // The address is looked up from the coordinates just read, so it always matches
                // the LAT and LNG extras.
                final String address = GlobalData.getCompleteAddressString
                        (LatLngMapServiceActivity.this, lat, lng);
                Bundle b = new Bundle();
                Intent intent = new Intent(LatLngMapServiceActivity.this, AddAddressActivity.class);
                b.putDouble("LAT", lat);
                b.putDouble("LNG", lng);
                b.putString("ADDRESS", address);
                // The reply comes back to onActivityResult, which closes this screen whatever the
                // outcome.
                startActivityForResult(intent.putExtras(b), ACTIVITY_CODE);
            }
        });

        geo_autocomplete_clear = (ImageView) findViewById(R.id.geo_autocomplete_clear);
        geo_autocomplete = (DelayAutoCompleteTextView) findViewById(R.id.geo_autocomplete);
        geo_autocomplete.setThreshold(THRESHOLD);
        geo_autocomplete.setAdapter(new GeoAutoCompleteAdapter(this)); // 'this' is Activity
        geo_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                GeoSearchResult result = (GeoSearchResult) adapterView.getItemAtPosition(position);
                geo_autocomplete.setText(result.getAddress());
                // Only moves the camera; lat and lng are taken from the map middle when the button
                // is pressed.
                showPinOnMap(result.getLatitude(), result.getLongitude());
                GlobalData.hideSoftKeyboard(LatLngMapServiceActivity.this);
            }
        });

        geo_autocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while there is text; tapping it sets empty text,
                // which runs this again and hides the icon.
                if (s.length() > 0)
                    geo_autocomplete_clear.setVisibility(View.VISIBLE);
                else
                    geo_autocomplete_clear.setVisibility(View.GONE);
            }
        });

        geo_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                geo_autocomplete.setText("");
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other reply, including a back press on the address screen, is reported as cancelled.
        if (requestCode == ACTIVITY_CODE && resultCode == RESULT_OK)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera to the location stored in the shared preferences.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // With nothing saved, both defaults of "0.0" open the camera at latitude 0, longitude 0; a
        // stored value that is not a number makes parseDouble throw.
        String latitude = CommonUtil.getSharePreferenceString(this, "SHARE_LATITUTE", "0.0");
        String longitude = CommonUtil.getSharePreferenceString(this, "SHARE_LONGITUTE", "0.0");
        LatLng myloc = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        if (myloc != null) {
            lat = myloc.latitude;
            lng = myloc.longitude;
            // Jumps straight to the point, then animates to zoom level 13 at the same point.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myloc));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 13));
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Centres the camera at zoom 13 on the given point; adds no marker and leaves the lat and lng
     * fields unchanged.
     */
    private void showPinOnMap(double lat, double lng) {
        LatLng myloc = new LatLng(lat, lng);
        if (myloc != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myloc));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 13));
        }
    }
}
