/*
 * Shows a group's waypoints on a Google map in one of two modes picked by an intent extra: a
 * read-only view of every waypoint plus the group route, or an editor for one start, end or
 * additional waypoint. onCreate reads the extras, and initGroup then loads the group and a working
 * copy of its waypoint list from GroupCache before asking for the map; onMapReady branches on the
 * mode. In edit mode a long press or a search result places the single marker, which creates a
 * fresh Waypoint whose address comes from the geocoding result or from two background lookups.
 * Save waits until mRunningTasks drops to zero, appends the waypoint to the list, writes the list
 * back to GroupCache and finishes.
 */
package de.norrebex.joinr.activities.groups.waypoints;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.CropImageActivity;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.parents.JoinrGroupActivity;
import de.norrebex.joinr.activities.profile.helpers.UserPicturesUploader;
import de.norrebex.joinr.api.models.Route;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.DialogBase;
import de.norrebex.joinr.dialogs.LooseDataDialog;
import de.norrebex.joinr.fragments.SearchLocationsFragment;
import de.norrebex.joinr.fragments.UploadImageDialogFragment;
import de.norrebex.joinr.helpers.MapMarkersHelper;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.location.LocationUtils;
import de.norrebex.joinr.utils.location.models.AddressComponent;
import de.norrebex.joinr.utils.location.models.GeocodingElement;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.DividerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own map-ready callback, as the listener for picked search results, and as the target
 * of the camera and gallery choices in the upload dialog.
 */
public class GroupWaypointsEditActivity extends JoinrGroupActivity implements OnMapReadyCallback, SearchLocationsFragment.OnSearchResultListener, UploadImageDialogFragment.OnUploadImageSmartCallback {

    /**
     * Intent keys: the view type selects the mode, the waypoint type selects which kind of point
     * is edited, and EXTRA_WAYPOINT carries a Serializable Waypoint to edit.
     */
    public static final String EXTRA_VIEW_TYPE = "activities.GroupWaypointsEditActivity.EXTRA_VIEW_TYPE";
    public static final String EXTRA_WAYPOINT_TYPE = "activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE";
    public static final String EXTRA_WAYPOINT = "activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT";
    /**
     * Values for EXTRA_VIEW_TYPE; onMapReady does nothing for any other value.
     */
    public static final String VIEW_TYPE_ALL = "VIEW_TYPE_ALL";
    public static final String VIEW_TYPE_EDIT = "VIEW_TYPE_EDIT";
    /**
     * Values for EXTRA_WAYPOINT_TYPE; setWaypointType maps them to the stored type strings
     * "start", "end" and "marker".
     */
    public static final String WAYPOINT_TYPE_START = "WAYPOINT_TYPE_START";
    public static final String WAYPOINT_TYPE_END = "WAYPOINT_TYPE_END";
    public static final String WAYPOINT_TYPE_ADDITIONAL = "WAYPOINT_TYPE_ADDITIONAL";


    /**
     * Kept when the extra is missing or empty.
     */
    private String mViewType = VIEW_TYPE_ALL; // VIEW_TYPE_EDIT or VIEW_TYPE_ALL
    private String mWaypointType = WAYPOINT_TYPE_ADDITIONAL; // WAYPOINT_TYPE_ADDITIONAL, WAYPOINT_TYPE_START or WAYPOINT_TYPE_END
    /**
     * Replaced by a new object every time a marker is placed; the address lookups compare against
     * it by reference to drop stale results.
     */
    private Waypoint mWaypoint; // can be null
    /**
     * Working list of the group's other waypoints; the waypoint being edited is removed from it
     * and only added back on save.
     */
    private ArrayList<Waypoint> mWaypoints;   // can be null

    public SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; initMap checks it so the map is requested at most once.
     */
    private GoogleMap googleMap;
    /**
     * Set only in edit mode, when the search menu is inflated.
     */
    private MenuItem mSearchMenuItem;
    /**
     * Non-null while search results are on screen; onQueryTextChange uses this to decide whether a
     * fragment must be opened first.
     */
    private SearchLocationsFragment mSearchLocationsFragment;

    /**
     * The one editable marker; setNewMapMarker removes it before adding its replacement.
     */
    private Marker mMarker;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.ic_dash_line_top)
    DividerView mDashLineTop;

    @BindView(R.id.ic_dash_line_bottom)
    DividerView mDashLineBottom;

    @BindView(R.id.marker_icon)
    ImageView waypointMarkerIcon;

    @BindView(R.id.way_point_info_layout)
    ConstraintLayout waypointInfoLayout;

    @BindView(R.id.place_image)
    ImageView waypointPlaceImage;

    @BindView(R.id.title_input)
    EditText waypointTitleEdit;

    @BindView(R.id.description_edit)
    EditText waypointDescriptionEdit;

    @BindView(R.id.location_text)
    TextView waypointLocationText;

    @BindView(R.id.date_text)
    TextView waypointDateText;

    @BindView(R.id.create_group_wps_save)
    Button saveBtn;

    @BindView(R.id.upload_image)
    View mUploadImage;

    /**
     * Number of address lookups in flight; both the increment and the decrement run on the main
     * thread in onPreExecute and onPostExecute, and onSaveClick waits for it to reach zero.
     */
    private int mRunningTasks = 0;
    /**
     * Created only in edit mode when no positioned waypoint was passed, to centre the map on the
     * device location; onDestroy disconnects it.
     */
    private LocationUtils mLocationUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_wps);
        ButterKnife.bind(this);
        setBar(toolbar);

        // Empty string extras are ignored so the defaults stay in place.
        if (getIntent() != null) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_VIEW_TYPE))) {
                mViewType = getIntent().getStringExtra(EXTRA_VIEW_TYPE);
            }
            if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_WAYPOINT_TYPE))) {
                mWaypointType = getIntent().getStringExtra(EXTRA_WAYPOINT_TYPE);
            }
            try {
                // A missing or wrongly typed extra leaves mWaypoint null, and edit mode then
                // starts without a marker.
                mWaypoint = (Waypoint) getIntent().getSerializableExtra(EXTRA_WAYPOINT);
            } catch (Exception e) {
            }
        }

        // Runs after ButterKnife.bind and after mWaypointType has its final value, because it sets
        // the bound info-panel views from that type.
        initMarkerInfoViewIcon();
    }

    @Override
    protected void onDestroy() {
        if (mLocationUtils != null) {
            mLocationUtils.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onLeftGroupDialogDismissed() {
        // Returns to TabActivity with FLAG_ACTIVITY_CLEAR_TOP and closes this screen, so the user
        // leaves the group's pages.
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }


    @Override
    protected void onKickedFromGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }


    @Override
    protected void initGroup() {
        // init fills mWaypoints, which onMapReady later reads to draw or edit markers.
        init();
        initMap();
    }


    @Override
    protected void initFrequently() {

    }


    @Override
    protected void onGroupRefresh() {

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Rotation, tilt, compass and the map toolbar are turned off; the my-location layer is
        // enabled only when fine location is granted, since the Maps API throws a
        // SecurityException otherwise.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        // In the all-waypoints mode a valid cached route is drawn at once; otherwise, if the group
        // has the route feature, the route is requested and arrives later through onGetGroupRoute.
        switch (mViewType) {
            case VIEW_TYPE_ALL:
                setupLoadAllMarkers();
                if (mGroup != null && mGroup.isValid()) {
                    Route route = mGroup.getRoute();
                    if (route != null && route.isValid()) {
                        route.drawOnGoogleMap(googleMap);
                    } else if (mGroup.isFeatureRouteEnabled()) {
                        requestGroupRoute();
                    }
                }
                break;
            case VIEW_TYPE_EDIT:
                setupSetMarker();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onGetGroupRoute(@Nullable final Route route) {
        // Drawing is posted to the UI thread and skipped while the map is not ready yet or the
        // route is null or invalid.
        if (VIEW_TYPE_ALL.equals(mViewType)) {
            GroupWaypointsEditActivity activity = this;
            runOnUiThread(() -> {
                try {
                    if (activity.googleMap != null && route != null && route.isValid()) {
                        route.drawOnGoogleMap(activity.googleMap);
                    }
                } catch (Exception e) {
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu exists only in edit mode; the all-waypoints view has no way to move a
        // marker.
        if (mViewType.equals(VIEW_TYPE_EDIT)) {
            getMenuInflater().inflate(R.menu.menu_activity_group_waypoints, menu);
            mSearchMenuItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) mSearchMenuItem.getActionView();

            try {
                // The flag records that a press started on the close button; a release after such
                // a press collapses the whole search view rather than just clearing the text, and
                // returns true to consume the event. A cancel clears the flag and falls through,
                // so the release check fails and nothing happens.
                View closeBtn = searchView.findViewById(R.id.search_close_btn);
                closeBtn.setOnTouchListener(new View.OnTouchListener() {
                    boolean down;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    down = true;
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    down = false;
                                case MotionEvent.ACTION_UP:
                                    if (down) {
                                        down = false;
                                        if (mSearchMenuItem != null) {
                                            mSearchMenuItem.collapseActionView();
                                        }
                                        return true;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
            }

            searchView.setQueryHint(getResources().getString(R.string.group_wps_hint_search_location));


            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView; results follow
                    // typing instead.
                    return false;
                }


                @Override
                public boolean onQueryTextChange(String newText) {
                    // Any change hides the info panel. Empty text closes the results, and the
                    // first non-empty text opens the results fragment before the query is passed
                    // to it.
                    hideMarkerInfoView();
                    if (TextUtils.isEmpty(newText)) {
                        closeSearchResult();
                    } else {
                        if (mSearchLocationsFragment == null) {
                            openSearchResult();
                        }
                        mSearchLocationsFragment.doSearch(newText);
                    }
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the code passed to pickUserPicture in onCameraClicked and
        // onGalleryClicked; the returned image Uri is stored on the waypoint as its local image
        // and shown in the panel.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    mWaypoint.setLocalImage(data.getData());
                    showPlaceImage(data.getData());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    private void openSearchResult() {
        // The fragment is built for the current waypoint type and replaces the contents of
        // container_fragment, with a back stack entry.
        mSearchLocationsFragment = SearchLocationsFragment.newInstance(mWaypointType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container_fragment, mSearchLocationsFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void closeSearchResult() {
        if (mSearchLocationsFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.remove(mSearchLocationsFragment);
            ft.commit();

            // Clearing the field makes the next non-empty query open a new results fragment.
            mSearchLocationsFragment = null;
        }
    }


    @Override
    public void addressSelectedFromSearchList(GeocodingElement geocodingElement) {
        // The search view is collapsed before the chosen address becomes the new marker.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
        setNewMapMarker(geocodingElement);
    }

    @OnClick(R.id.upload_image)
    protected void onUploadImageClicked() {
        openUploadImageDialog();
    }

    private void openUploadImageDialog() {
        UploadImageDialogFragment picDialog = UploadImageDialogFragment.newInstance();
        picDialog.show(getSupportFragmentManager(), UploadImageDialogFragment.TAG);
    }


    @Override
    public void onCameraClicked() {
        UserPicturesUploader.with(getActivityContext())
                .pickUserPicture(1, CropImageActivity.LaunchType.TAKE_PHOTO);
    }

    @Override
    public void onGalleryClicked() {
        UserPicturesUploader.with(getActivityContext())
                .pickUserPicture(1, CropImageActivity.LaunchType.PICK_IMAGE);
    }

    @OnTextChanged(callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED, value = R.id.title_input)
    void afterTitleInput(Editable editable) {
        // Title edits go straight into the waypoint. A setText call from code also triggers this
        // watcher, so text set programmatically becomes the title as well.
        if (mWaypoint != null) {
            mWaypoint.setTitle(editable.toString());
        }
    }

    @OnTextChanged(callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED, value = R.id.description_edit)
    void afterDescriptionInput(Editable editable) {
        // Like the title, any setText on the description field, including the reset to "", is
        // written into the current waypoint.
        if (mWaypoint != null) {
            mWaypoint.setDescriptionText(editable.toString());
        }
    }


    @OnClick(R.id.create_group_wps_save)
    protected void onSaveClick() {
        // While lookups are running, a loading dialog is shown and a check is posted every 200 ms
        // until the counter is zero, then the dialog is dismissed and the save retried. Example:
        // with two lookups pending, each 200 ms tick reposts itself; once both onPostExecute calls
        // have run, the next tick calls onSaveClick, which takes the else branch.
        if (mRunningTasks > 0) {
            ProgressDialog pd = DialogUtils.createLoadingAnimationDialog(mContext);
            AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunningTasks == 0) {
                        try {
                            pd.dismiss();
                            onSaveClick();
                        } catch (Exception e) {
                        }
                    } else {
                        AsyncTaskManager.getInstance().runOnUiThread(this, 200);
                    }
                }
            }, 200);
        } else {
            // The edited waypoint was removed from the list earlier, so adding it here puts it at
            // the end of the list without duplicating it.
            if (mWaypoint != null) {
                mWaypoints.add(mWaypoint);
            }
            GroupCache.getInstance().setWaypoints(mWaypoints);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // In edit mode with a waypoint, a confirmation dialog is shown; yes finishes without
        // saving, and no keeps the user on the screen.
        if (VIEW_TYPE_EDIT.equals(mViewType)) {
            if (mWaypoint != null) {
                openLostDataDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void openLostDataDialog() {
        LooseDataDialog.showDialog(mContext)
                .setDialogButtonListener(new DialogBase.OnDialogBaseButtonClickListener() {
                    @Override
                    public void onButtonYesClick() {
                        try {
                            finish();
                        } catch (Exception e) {
                        }
                    }


                    @Override
                    public void onButtonNoClick() {
                    }
                });
    }


    private void init() {
        ViewUtils.setOnClickTextColorAnimation(new Button[]{saveBtn});
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{mUploadImage});
        // read data from cache
        setCurrentGroup(GroupCache.getInstance().getGroup());
        if (mGroup == null) {
            finish();
            return;
        }
        mWaypoints = new ArrayList<>();
        // The cached list wins over the group's own list. mWaypoints is a new ArrayList, so adding
        // and removing entries leaves the source list unchanged, although the Waypoint objects
        // themselves are shared.
        List<Waypoint> waypoints = GroupCache.getInstance().getWaypoints();
        if (waypoints == null) {
            waypoints = mGroup.getWaypoints();
        }
        if (waypoints != null && waypoints.size() > 0) {
            mWaypoints.addAll(waypoints);
        }
    }


    private void initMap() {
        // The map fragment comes from the layout, and onMapReady receives the map when it is
        // ready.
        if (googleMap == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }


    private void setupSetMarker() {
        // A waypoint that already has a position is taken out of the working list so saving does
        // not add it twice, and its data fills the panel before its marker is added and the camera
        // zooms in to level 16.
        if (mWaypoints == null) {
            mWaypoints = new ArrayList<>();
        }
        if (mWaypoint != null && mWaypoint.getPositionLatLng() != null) {
            mWaypoints.remove(mWaypoint);
            saveBtn.setBackgroundResource(R.drawable.button_primary);
            saveBtn.setEnabled(true);
            String title = mWaypoint.getTitle();
            // An untitled waypoint shows its city as the title; through the title watcher, that
            // city becomes its title.
            if (TextUtils.isEmpty(title)) {
                title = mWaypoint.getCity();
            }
            waypointTitleEdit.setText(title);
            waypointTitleEdit.setVisibility(View.VISIBLE);
            waypointLocationText.setText(mWaypoint.getFormattedLocationName());
            // INVISIBLE rather than GONE keeps the empty location line's space in the layout.
            waypointLocationText.setVisibility(waypointLocationText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            waypointDescriptionEdit.setText(mWaypoint.getDescriptionText());
            waypointPlaceImage.setImageBitmap(null);
            // A locally picked image takes precedence over the server image's thumbnail.
            if (mWaypoint.getLocalImagePath() != null) {
                showPlaceImage(mWaypoint.getLocalImagePath());
            } else if (mWaypoint.getImage() != null) {
                showPlaceImage(mWaypoint.getImage().getResourceThumbnailUrl());
            }
            mUploadImage.setVisibility(View.VISIBLE);
            waypointInfoLayout.setVisibility(View.VISIBLE);
            mMarker = googleMap.addMarker(new MarkerOptions().position(mWaypoint.getPositionLatLng()));
            // The waypoint argument is null, so only the marker icon changes and the existing
            // waypoint's type is kept.
            setWaypointType(mWaypointType, null, mMarker);

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarker.getPosition(), 16));
        } else {
            // Without a positioned waypoint, save stays disabled until a marker is placed, and the
            // camera moves to the device location at zoom 10 once it is known.
            saveBtn.setBackgroundResource(R.drawable.button_secondary);
            saveBtn.setEnabled(false);

            mLocationUtils = new LocationUtils(getActivityContext(), true, new LocationUtils.OnLocationListener() {
                @Override
                public void onGetLocation(Location location) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
                }

                @Override
                public void onErrorWhileGettingLocation(String message) {

                }
            });
        }
        saveBtn.setVisibility(View.VISIBLE);
        GroupWaypointsEditActivity activity = this;
        // In both branches a long press places a new marker, with its address looked up in the
        // background.
        googleMap.setOnMapLongClickListener(latLng -> activity.setNewMapMarker(latLng));
    }


    private void setNewMapMarker(GeocodingElement geocodingElement) {
        // A geocoding element without a location is ignored, as is any exception thrown while
        // reading it.
        try {
            LatLng latLng = geocodingElement.getGeometry().getLocation();
            if (latLng != null) {
                setNewMapMarker(latLng, geocodingElement);
            }
        } catch (Exception e) {
        }
    }

    private void setNewMapMarker(LatLng latLng) {
        setNewMapMarker(latLng, null);
    }

    /**
     * Each placement creates a new Waypoint, so the title, description and image of the previous
     * one are not carried over, and lookups still running for the old object no longer apply.
     */
    private void setNewMapMarker(LatLng latLng, @Nullable GeocodingElement geocodingElement) {
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
        if (mWaypoint != null) {
            // Removing the previous waypoint keeps the list free of the replaced point if it was
            // the one passed in.
            mWaypoints.remove(mWaypoint);
        }
        mWaypoint = new Waypoint(latLng);
        setWaypointType(mWaypointType, mWaypoint, mMarker);
        if (geocodingElement == null) {
            loadNewMapMarkerDataAsync(latLng);
        } else {
            // Uses the Geocoding address component types: "locality" for the city, and "route"
            // plus "street_number" for the street. Example: route "Main St" with number "5" gives
            // "Main St 5"; a number without a route gives "".
            AddressComponent cityComponent = geocodingElement.getAddressComponent("locality");
            String city = "";
            if (cityComponent != null) city = cityComponent.getLongName();
            waypointTitleEdit.setVisibility(View.VISIBLE);
            // Through the title watcher, the city also becomes the waypoint's title.
            waypointTitleEdit.setText(city);
            mWaypoint.setCity(city);
            AddressComponent streetComponent = geocodingElement.getAddressComponent("route");
            AddressComponent streetNumberComponent = geocodingElement.getAddressComponent("street_number");
            String street = "";
            if (streetComponent != null) {
                street += streetComponent.getLongName();
                if (streetNumberComponent != null) {
                    street += " " + streetNumberComponent.getLongName();
                }
            }
            waypointLocationText.setVisibility(View.VISIBLE);
            waypointLocationText.setText(street);
            mWaypoint.setStreet(street);
        }
        waypointInfoLayout.setVisibility(View.VISIBLE);
        // mWaypoint is already the new waypoint here, so clearing the description field writes ""
        // into it through the watcher.
        resetMarkerInfoView();

        // The camera pans to the marker and keeps the current zoom.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        saveBtn.setBackgroundResource(R.drawable.button_primary);
        saveBtn.setEnabled(true);
    }


    /**
     * Two independent lookups run in parallel on the thread pool; each one captures the waypoint
     * current at start and updates the panel and the waypoint only if it is still current when the
     * result arrives.
     */
    private void loadNewMapMarkerDataAsync(LatLng latLng) {
        final Waypoint waypoint = mWaypoint;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mRunningTasks++;
                handlePopupLoadingIndicator();
            }


            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread; its result becomes the title text and the waypoint's
                // city.
                return LocationUtils.getCityName(latLng);
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mRunningTasks--;
                handlePopupLoadingIndicator();
                if (mMarker != null && mWaypoint == waypoint) {
                    // An empty city hides the title field entirely with GONE.
                    waypointTitleEdit.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                    waypointTitleEdit.setText(s);
                    mWaypoint.setCity(s);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mRunningTasks++;
                handlePopupLoadingIndicator();
            }


            @Override
            protected String doInBackground(Void... params) {
                // Null parts become empty, and the number is appended only when present: "Main St"
                // and "5" give "Main St 5", and "Main St" with no number gives "Main St".
                String s1 = LocationUtils.getStreet(latLng);
                String s2 = LocationUtils.getStreetNumber(latLng);
                if (s1 == null) s1 = "";
                if (s2 == null) s2 = "";
                return s1 + (s2.isEmpty() ? "" : (" " + s2));
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mRunningTasks--;
                handlePopupLoadingIndicator();
                if (mMarker != null && mWaypoint == waypoint) {
                    waypointLocationText.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                    waypointLocationText.setText(s);
                    mWaypoint.setStreet(s);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Static because it touches only its arguments; either target may be null and is then skipped.
     * An empty type is treated as additional.
     */
    private static void setWaypointType(String type, @Nullable Waypoint waypoint, @Nullable Marker marker) {
        if (TextUtils.isEmpty(type)) {
            type = WAYPOINT_TYPE_ADDITIONAL;
        }
        switch (type) {
            case WAYPOINT_TYPE_START:
                if (waypoint != null) {
                    waypoint.setType("start");
                }
                if (marker != null) {
                    marker.setIcon(MapMarkersHelper.getStartPointBitmapDescriptor(true));
                }
                break;
            case WAYPOINT_TYPE_END:
                if (waypoint != null) {
                    waypoint.setType("end");
                }
                if (marker != null) {
                    marker.setIcon(MapMarkersHelper.getEndPointBitmapDescriptor(true));
                }
                break;
            case WAYPOINT_TYPE_ADDITIONAL:
            default:
                if (waypoint != null) {
                    waypoint.setType("marker");
                }
                if (marker != null) {
                    marker.setIcon(MapMarkersHelper.getWaypointBitmapDescriptor(false));
                }
                break;
        }
    }


    /**
     * The save button is hidden in this read-only mode. Each waypoint gets a marker with its title
     * and location as the info window, and an icon chosen from its stored type string, with any
     * unknown type shown as a regular waypoint.
     */
    private void setupLoadAllMarkers() {
        if (mWaypoints == null) {
            mWaypoints = new ArrayList<>();
        }
        saveBtn.setVisibility(View.GONE);
        Marker[] markers = new Marker[mWaypoints.size()];
        for (int i = 0, count = mWaypoints.size(); i < count; i++) {
            LatLng waypointLatLng = mWaypoints.get(i).getPositionLatLng();
            LatLng marker = new LatLng(waypointLatLng.latitude, waypointLatLng.longitude);
            MarkerOptions options = new MarkerOptions()
                    .position(marker)
                    .title(mWaypoints.get(i).getTitle())
                    .snippet(mWaypoints.get(i).getFormattedLocationName());
            switch (mWaypoints.get(i).getType()) {
                case "start":
                    options.icon(MapMarkersHelper.getStartPointBitmapDescriptor(true));
                    break;
                case "end":
                    options.icon(MapMarkersHelper.getEndPointBitmapDescriptor(true));
                    break;
                case "marker":
                default:
                    options.icon(MapMarkersHelper.getWaypointBitmapDescriptor(false));
                    break;
            }
            markers[i] = googleMap.addMarker(options);
        }
        // Markers are kept in an array only so the camera can fit them all.
        zoomToAllMarkers(markers);
    }


    private void zoomToAllMarkers(Marker[] markers) {
        // With no markers the camera stays where it is.
        if (markers == null || markers.length == 0) return;

        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker mMarker : markers) {
                builder.include(mMarker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            // Waiting until the map has loaded lets the bounds fit the map view's real size.
            googleMap.setOnMapLoadedCallback(() -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0)));
        } catch (Exception e) {
        }
    }


    /**
     * The panel's dash lines show where the point sits in the route: a start hides the top line,
     * an end hides the bottom line, and an additional point keeps both.
     */
    private void initMarkerInfoViewIcon() {
        waypointMarkerIcon.setImageResource(getMarkerIconRes(mWaypointType));
        switch (mWaypointType) {
            case WAYPOINT_TYPE_ADDITIONAL:
                mDashLineTop.setVisibility(View.VISIBLE);
                mDashLineBottom.setVisibility(View.VISIBLE);
                break;
            case WAYPOINT_TYPE_START:
                mDashLineTop.setVisibility(View.GONE);
                mDashLineBottom.setVisibility(View.VISIBLE);
                break;
            case WAYPOINT_TYPE_END:
                mDashLineTop.setVisibility(View.VISIBLE);
                mDashLineBottom.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Any unknown type falls back to the regular waypoint icon.
     */
    private int getMarkerIconRes(String waypointType) {
        switch (waypointType) {
            case WAYPOINT_TYPE_ADDITIONAL:
                return R.drawable.ic_waypoint;
            case WAYPOINT_TYPE_START:
                return R.drawable.ic_waypoint_start;
            case WAYPOINT_TYPE_END:
                return R.drawable.ic_waypoint_end;
            default:
                return R.drawable.ic_waypoint;
        }
    }


    /**
     * Clears the description field and image, and shows the upload button again.
     */
    private void resetMarkerInfoView() {
        waypointDescriptionEdit.setText("");
        waypointPlaceImage.setImageBitmap(null);
        mUploadImage.setVisibility(View.VISIBLE);
    }


    private void hideMarkerInfoView() {
        // The description is saved first because the reset's setText("") triggers the description
        // watcher, which would otherwise wipe the waypoint's text; it is restored afterwards.
        String description = mWaypoint != null ? mWaypoint.getDescriptionText() : null;
        resetMarkerInfoView();
        if (mWaypoint != null) {
            mWaypoint.setDescriptionText(description);
        }
        waypointInfoLayout.setVisibility(View.GONE);
    }


    /**
     * Overload for a locally picked image Uri; the String overload below loads a remote thumbnail
     * URL into the same view.
     */
    private void showPlaceImage(Uri localImagePath) {
        PicassoImageLoader.getInstance(this).loadImage(localImagePath, waypointPlaceImage, null);
    }


    private void showPlaceImage(String url) {
        PicassoImageLoader.getInstance(this).loadImage(url, waypointPlaceImage, null);
    }


    private void handlePopupLoadingIndicator() {
    }
}
