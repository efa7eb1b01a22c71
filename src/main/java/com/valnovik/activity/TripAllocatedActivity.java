/*
 * Shows one allocated trip, passed in the intent under "KEY_TRIP_ENTITY" as a parcelable
 * TripEntity. onCreate fills the text views with the pickup and destination names, pickup date and
 * time, package and trip ID, status, fare with a currency symbol, and commission. It then parses
 * the two coordinate strings into the latLng and destinationLatLng fields. setUpMapIfNeeded reads
 * those fields, so the parse must run first; setUpMap then places the markers and fits the camera
 * to them once. The home button closes the screen.
 */
package com.valnovik.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;
import com.valnovik.utils.PrefsManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class TripAllocatedActivity extends BaseActivity {

    public static final String WHICH_FRAG = "WHICH_FRAG";
    private String currencyCode;
    /**
     * Read as parallel arrays: the symbol at index i is shown for the currency code at index i.
     */
    private String[] currency_name;
    private String[] currency_unicode;
    private TripEntity tripEntity;
    PrefsManager manager;
    /**
     * Null until setSourceDestinationLatLng parses them. A null pickup means nothing is drawn on
     * the map, and a null destination means only the pickup marker is drawn.
     */
    private LatLng latLng, destinationLatLng;
    private String locationName, destinationName;
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_allocated);
        //initialise all the text views
        TextView txtPickupLocation = (TextView) findViewById(R.id.txtTripPickupLocation);
        TextView txtPickupDate = (TextView) findViewById(R.id.txtTripPickupDate);
        TextView txtPercentage = (TextView) findViewById(R.id.percentage);
        TextView txtDestinationLocation = (TextView) findViewById(R.id.txtTripDestinationLocation);
        TextView txtFareAndRevenue = (TextView) findViewById(R.id.revenue);
        TextView packageType = (TextView) findViewById(R.id.txtPackage);
        TextView tripStatus = (TextView) findViewById(R.id.txtStatus);

        currency_name=getResources().getStringArray(R.array.currency_name);
        currency_unicode=getResources().getStringArray(R.array.currency_unicode);
        // Every later step in onCreate reads from this entity, so the extra must be present.
        tripEntity = getIntent().getParcelableExtra("KEY_TRIP_ENTITY");
        manager = new PrefsManager(this);

        locationName = tripEntity.getLocationName();
        txtPickupLocation.setText(getString(R.string.txt_text_short, locationName));
        txtPickupDate.setText(getString(R.string.txt_text_date_time, tripEntity.getPickupDate(),
                tripEntity.getPickupTime()));

        destinationName = tripEntity.getDestName();
        txtDestinationLocation.setText(getString(R.string.txt_text_short, destinationName));
        //set source and destination latlng
        setSourceDestinationLatLng();
        String trip_ID = tripEntity.getTripID();
        packageType.setText(getString(R.string.txt_text_multiline, tripEntity.getPkgName(),
                trip_ID));
        tripStatus.setText(getString(R.string.txt_text_short, tripEntity.getTripStatus()));

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        //use the actual fare if it is set, otherwise the fare estimate

        String fare_estimate = tripEntity.getFareEstimate();
        String fare;
        // An actual fare that is set and non-zero takes priority: "250" is shown as is, while
        // null, "0" or "0.00" fall back to the estimate.
        if(tripEntity.getActualFare()!=null&&Double.parseDouble(tripEntity.getActualFare())!=0){
            fare=tripEntity.getActualFare();
        }else {
            fare = fare_estimate;
        }

        // The trip's own currency code is preferred, with the driver's stored code as the
        // fallback.
        if(tripEntity.getCurrencyCode()!=null){
            currencyCode = tripEntity.getCurrencyCode();
        }else {
            currencyCode = manager.getDriverCurrencyCode();
        }
        // Each entry that does not match writes plain code plus fare, and a match overwrites that
        // with the coloured symbol and stops the loop. With names {"USD","INR"} and code "INR",
        // index 0 writes "INR 250" and index 1 replaces it with the INR symbol and 250. A code not
        // in the list, such as "EUR", stays as "EUR 250", and a null code writes only the fare.
        for(int i=0;i<currency_name.length;i++) {
            if (currencyCode!=null){
                if (currencyCode.equals(currency_name[i])) {
                    txtFareAndRevenue.setText(Html.fromHtml("<b> <font color='#00ccff'>" + currency_unicode[i] + "</b></font> "+fare));
                    break;
                } else {
                    txtFareAndRevenue.setText(currencyCode+" "+fare);
                }
            }else{
                txtFareAndRevenue.setText(getString(R.string.txt_text_short, fare));
            }
        }

        // A missing commission leaves the field empty; otherwise the string is parsed as a double
        // and formatted with the txt_text_short_float resource.
        txtPercentage.setText((tripEntity.getCommission() != null) ? getString(R.string.txt_text_short_float,
                Double.parseDouble(tripEntity.getCommission())) : "");
        //set up the map view
        setUpMapIfNeeded();
    }


    /**
     * Method to set the source and destination latitude longitude from the string
     */
    private void setSourceDestinationLatLng() {
        try {
            // Both strings are expected in the form "lat,lng", so "12.97,77.59" gives
            // LatLng(12.97, 77.59).
            String[] sourceLatLong = tripEntity.getPickupLatLng().split(",");
            String[] destLatLong = tripEntity.getDestinationLatLng().split(",");
            // The pickup is assigned before the destination is parsed. A destination string with
            // only one part therefore leaves latLng set and destinationLatLng null. A null
            // destination string fails at the split above, which leaves both fields null.
            latLng = new LatLng(Double.parseDouble(sourceLatLong[0]), Double.parseDouble(sourceLatLong[1]));
            destinationLatLng = new LatLng(Double.parseDouble(destLatLong[0]),
                    Double.parseDouble(destLatLong[1]));
            Log.d("DriverApp", sourceLatLong[0] + sourceLatLong[0]);
        } catch (NumberFormatException e) {
            Log.d("DriverApp", "Lat Long not in proper format");
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.d("DriverApp", "Lat any on of the value present");
        } catch (NullPointerException e) {
            Log.d("DriverApp", "Lat any on of the value present");
        }
    }

    /**
     * Method to set up the map
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // If the fragment returns no map, or the pickup did not parse, nothing is drawn.
            if (mMap != null && latLng != null)
                setUpMap();
        }
    }

    /**
     * Relies on mMap and latLng being non-null, which setUpMapIfNeeded checks before calling.
     */
    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(false);
        //create the source marker on the map
        final Marker mSource = mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))
                .position(latLng)
                .title("Source")
                .snippet(locationName)
                .anchor(0, 1));
        Marker mDestination = null;
        // The destination marker is added only when its coordinates parsed. Both markers use
        // anchor (0, 1), which pins the icon's bottom-left corner to the point.
        if (destinationLatLng != null)
            mDestination = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
                    .position(destinationLatLng)
                    .title("Destination")
                    .snippet(destinationName)
                    .anchor(0, 1));
        // The camera first jumps to the pickup point; the fit to the bounds comes later.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        //create bounds covering the markers
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mSource.getPosition());
        if (destinationLatLng != null) {
            builder.include(mDestination.getPosition());
        }
        // With no destination, the bounds hold the pickup point alone.
        final LatLngBounds bounds = builder.build();
        // The padded bounds update is built on the first camera change, by which time the map has
        // been laid out and has a size. It then animates over 1000 ms.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
                        getResources().getDimensionPixelSize(R.dimen.padding));
                mMap.animateCamera(cu, 1000, null);
                mMap.setOnCameraChangeListener(null); //fit the bounds only once
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home/up item only closes this screen, which returns to whatever started
        // it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
