/*
 * Shows a map screen that follows the device's location, fills the street, number, ZIP and city
 * fields by reverse lookups, and returns the address as a Waypoint result. Callers start it with
 * showSetLocationDialog and read EXTRA_WAYPOINT in their activity result. onCreate puts the screen
 * into detect mode and requests the map; onMapReady registers for location changes, and each
 * change in that mode starts four background lookups tagged with mLookupGeneration. The submit
 * button works in two stages: the first press, or a fix more accurate than 20 metres, ends
 * detection and unlocks the fields; the next press builds and returns the result.
 */
package de.norrebex.joinr.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.location.LocationUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class SetLocationDialog extends EasyContextActivity implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener
{
    /**
     * Intent extra key under which onSubmitButtonClick returns the Waypoint on RESULT_OK.
     */
    public static final String EXTRA_WAYPOINT =  "SetLocationDialog.EXTRA_WAYPOINT";

    @BindView(R.id.dialog_set_location_input_street) TextInputEditText inputStreet;

    @BindView(R.id.dialog_set_location_input_street_no) TextInputEditText inputStreetNo;

    @BindView(R.id.dialog_set_location_input_zip) TextInputEditText inputZIP;

    @BindView(R.id.dialog_set_location_input_city) TextInputEditText inputCity;

    @BindView(R.id.dialog_set_location_submit_button) LoadingAnimationButton buttonSubmit;

    private GoogleMap mGoogleMap;

    /**
     * True while the screen is still detecting; location changes start address lookups only in
     * this state, and the first submit stage clears it.
     */
    private boolean mDetectLocation;

    /**
     * Latest fix from the map, still updated after detection ends, so the returned Waypoint
     * carries the most recent position; stays null if no fix ever arrived.
     */
    private Location mLocation;

    /**
     * Tags each batch of address lookups; a lookup writes its field only if the counter is
     * unchanged when it finishes, so results from older fixes, or from before the user stopped
     * detection, are dropped.
     */
    private int mLookupGeneration;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_set_location);
        // Binding has to follow setContentView because the views are looked up in that layout, and
        // init already uses the bound views.
        ButterKnife.bind(this);
        init();
        initMap();
    }

    /**
     * The caller receives RESULT_OK with EXTRA_WAYPOINT, or RESULT_CANCELED without data, in
     * onActivityResult under requestCode.
     */
    public static void showSetLocationDialog(Activity parent, int requestCode){
        Intent myIntent = new Intent(parent, SetLocationDialog.class);
        parent.startActivityForResult(myIntent, requestCode);
    }

    private void init()
    {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{buttonSubmit});
        // Start in detect mode: the button offers to stop detection, the fields are locked and the
        // button shows its loading state until the first stage ends.
        mDetectLocation = true;
        buttonSubmit.setButtonText(R.string.edit_profile_dialog_set_location_stop_auto_detect);
        ViewUtils.setEditTextsEditable(new EditText[]{inputStreet, inputStreetNo, inputZIP, inputCity}, false);
        buttonSubmit.setLoading(true, true);
    }

    private void initMap()
    {
        // Asks for the map only once; it arrives later in onMapReady.
        if (mGoogleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Without fine or coarse location permission the screen closes with RESULT_CANCELED before
        // the my-location layer is enabled, since enabling it needs one of them.
        if ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            onBackPressed();
            return;
        }
        mGoogleMap.setMyLocationEnabled(true);
        // From here on every fix reported by the map runs onMyLocationChange.
        mGoogleMap.setOnMyLocationChangeListener(this);
    }

    @Override
    public void onMyLocationChange(final Location location)
    {
        if(location != null) {
            // The camera follows every fix at zoom 17, even after detection has ended.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17));
            mLocation = location;
            if(!mDetectLocation)
                return;
            Logr.e("MAP_DIALOG", "Accuracy: "+location.getAccuracy());
            // A fix of, say, 12 metres ends detection through onSubmitButtonClick, which bumps the
            // counter; the increment below runs after that, so the lookups for this fix still
            // carry the current generation and fill the fields.
            if(location.getAccuracy() < 20)
                onSubmitButtonClick();
            // Example: fix A takes generation 3 and fix B takes 4; when A's street arrives late it
            // compares 3 to 4 and is discarded.
            final int generation = ++mLookupGeneration;
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    // Runs on the thread pool so the four lookups proceed in parallel;
                    // onPostExecute then writes the result on the UI thread.
                    return LocationUtils.getStreet(new LatLng(location.getLatitude(),location.getLongitude()));
                }

                @Override
                protected void onPostExecute(String street)
                {
                    super.onPostExecute(street);
                    if(generation == mLookupGeneration)
                        inputStreet.setText(street);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    return LocationUtils.getStreetNumber(new LatLng(location.getLatitude(),location.getLongitude()));
                }

                @Override
                protected void onPostExecute(String street)
                {
                    super.onPostExecute(street);
                    if(generation == mLookupGeneration)
                        inputStreetNo.setText(street);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    // The ZIP field receives getCityZIPCode's result.
                    return LocationUtils.getCityZIPCode(new LatLng(location.getLatitude(), location.getLongitude()));
                }

                @Override
                protected void onPostExecute(String street)
                {
                    super.onPostExecute(street);
                    if(generation == mLookupGeneration)
                        inputZIP.setText(street);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    return LocationUtils.getCityName(new LatLng(location.getLatitude(),location.getLongitude()));
                }

                @Override
                protected void onPostExecute(String street)
                {
                    super.onPostExecute(street);
                    if(generation == mLookupGeneration)
                        inputCity.setText(street);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @OnClick(R.id.dialog_set_location_submit_button)
    protected void onSubmitButtonClick()
    {
        if(mDetectLocation){
            mDetectLocation = false;
            // Discards lookups still in flight so they cannot overwrite what the user now types.
            mLookupGeneration++;
            buttonSubmit.setButtonText(R.string.edit_profile_dialog_set_location_save);
            ViewUtils.setEditTextsEditable(new EditText[]{inputStreet, inputStreetNo, inputZIP, inputCity}, true);
            buttonSubmit.setLoading(false);
        }
        else {
            // Second stage: build the result from the fields as they stand.
            buttonSubmit.setLoading(true);
            // Each part is trimmed before joining, so " Main St " and " 5" become "Main St 5"; an
            // empty number leaves a trailing space. The ZIP field is not part of the result.
            String street = inputStreet.getText().toString().trim() + " " + inputStreetNo.getText().toString().trim();
            String city = inputCity.getText().toString().trim();
            Waypoint location = new Waypoint();
            // The position is set only when a fix has arrived; otherwise the Waypoint carries just
            // street and city.
            if(mLocation != null)
                location.setPosition(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            location.setStreet(street);
            location.setCity(city);
            Intent data = new Intent();
            data.putExtra(EXTRA_WAYPOINT, location);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Both the back key and a missing permission end here, with RESULT_CANCELED and no data.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
