package com.valvizo.sismografo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvizo.sismografo.Pojo.TerremotoInfo;

/**
 * Map tab that shows one marker per earthquake in TabActivit.lista.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps3);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map is available.
        mapFragment.getMapAsync(this);
    }



    /**
     * Manipulates the map once available.
     * Centers the camera on the saved position and adds a marker
     * for each earthquake in the current list.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.clear(); //clear old markers

        // Centers on the saved position at zoom 5. Before any position is saved this is 0,0. A
        // failure here is ignored so that markers are still added.
        try {
            LatLng savedPosition = new LatLng(PreferredSettings.lat, PreferredSettings.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(savedPosition, 5));
        }catch(Throwable t)
        {

        }


        // If the list is null or an entry throws, the loop stops. Markers already added stay on
        // the map.
        try {
            for (TerremotoInfo t : TabActivit.lista) {


                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(t.getLatitude(), t.getLongitude()))
                        .title("Mag:"+t.getMagnitudo())
                        .snippet(t.getDate()));
            }
        }catch(Throwable t)
        {
        }
    }




}
