/*
 * Hosts a map fragment declared in its layout, switches on that fragment's location flags and
 * answers its listener callbacks. Refresh, location, address and map-move events each show a short
 * toast naming the event, while marker clicks and marker drags are received and ignored.
 */
package com.cyrator.timeeggs.galaxy.toy;

import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.map.MapboxMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

public class ToyMapActivity extends absBaseActivity implements absBaseMapFragment.OnMapFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toy_map);
        // The fragment comes from the layout, so it is found by id rather than created, and the
        // cast requires that id to hold a MapboxMapFragment.
        MapboxMapFragment mapFragment = (MapboxMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.map_fragment);

        // These key strings must match the ones the fragment looks up, because a misspelt key is
        // simply absent from the Bundle.
        Bundle args = new Bundle();
        args.putBoolean("enableLocation",true);
        args.putBoolean("isShowLocation",true);
        mapFragment.setArguments(args);
    }

    @Override
    public void onReFlesh() {
        Toast.makeText(this, "ToyMapActivity.f5", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        Toast.makeText(this, "ToyMapActivity.onLocationChanged", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMarkClicked(JTTimeegg timeegg) {

    }

    @Override
    public void onMarkerDragEnd(Location location) {

    }

    @Override
    public void onUpdateMyAddress(JTGeoLocation geoLocation) {
        Toast.makeText(this, "ToyMapActivity.onUpdateMyAddress", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMapMoveFinished() {
        Toast.makeText(this, "ToyMapActivity.onMapMoveFinished", Toast.LENGTH_SHORT).show();
    }
}
