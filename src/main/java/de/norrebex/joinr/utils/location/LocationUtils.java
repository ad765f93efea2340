/*
 * Handles location in two ways. An instance connects a Google Play services client on the UI
 * thread. Once connected, either at once when asked for at construction or on a later
 * requestUpdate call, it reads the fused last known location, or asks for fine-location
 * permission, and reports through OnLocationListener. Static helpers geocode with the platform
 * Geocoder, call the Geocoding web API through the app's RequestBuilder, check permission and
 * provider state, and show a dialog that leads to the system location settings. The instance keeps
 * the activity and client until disconnect.
 */
package de.norrebex.joinr.utils.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.api.RequestObject;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.utils.location.models.GeocodingApiResponse;
import de.norrebex.joinr.utils.location.models.GeocodingElement;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Deals with creating the GoogleApiClient and request the user's location.
 */
public class LocationUtils implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * The same permission is used for the grant check and for the runtime request.
     */
    final String LOCATION_PERMISSIONS = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Request code for requestPermissions; the activity's onRequestPermissionsResult gets the
     * outcome, since this class has no handler for it.
     */
    final int REQUEST_GETLASTLOCATION = 0;
    protected OnLocationListener onLocationListener;
    GoogleApiClient googleApiClient;
    private Activity activityContext;
    /**
     * Written by requestUpdate and onLocationChanged and overwritten on each new fix.
     */
    private Location lastLocation;
    private LatLng latLng;

    /**
     * When true, onConnected calls requestUpdate at once; otherwise the caller calls requestUpdate
     * after the connection is up.
     */
    private boolean getLocationASAP;

    public LocationUtils(Activity activityContext, boolean getLocationASAP, OnLocationListener onLocationListener) {
        this.activityContext = activityContext;
        this.onLocationListener = onLocationListener;
        this.getLocationASAP = getLocationASAP;
        // Connecting is posted to the UI thread, so the client may not exist yet when the
        // constructor returns; requestUpdate should wait for onConnected.
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectToGooglePlayServices();
            }
        });
    }

    /**
     * Each reverse-geocoding helper builds a Geocoder with the app context and default locale,
     * asks for at most one result and returns one field of it. No match, an exception such as an
     * I/O failure, or a missing field gives null. Geocoder calls block, so these belong off the
     * main thread.
     */
    public static String getCityName(LatLng latLng) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0).getLocality();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getCityZIPCode(LatLng latLng) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0).getPostalCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getStreet(LatLng latLng) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0).getThoroughfare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getStreetNumber(LatLng latLng) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0).getSubThoroughfare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getState(LatLng latLng) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            // Returns the country name of the first match.
            if (addresses.size() > 0)
                return addresses.get(0).getCountryName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static LatLng getLocation(String text) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            // Forward geocoding: the first match for the text becomes a LatLng; no match or a
            // failure gives null.
            List<Address> addresses = geocoder.getFromLocationName(text, 1);
            if (addresses.size() > 0)
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void getGeolocationByText(String text, final GeolocationListener listener) {
        // Without a listener there is nowhere to report, so the call returns. Otherwise the
        // listener gets the results when the parsed response reports an OK status.
        // onNotFoundOrError is called for any other status, an HTTP or auth failure, or an
        // exception while building the request.
        if (listener == null)
            return;
        try {
            String apiKey = "";
            try {
                // A failure to read the key resource is ignored and the request is still sent.
                apiKey = JoinrApp.getAppString(R.string.google_api_key_universal);
            } catch (Exception ignored) {

            }
            // The endpoint can be replaced through the joinr.geocoding.url system property;
            // results are asked for in the device language.
            RequestBuilder.getInstance().jsonObjectRequest(new RequestObject(System.getProperty("joinr.geocoding.url", "https://maps.googleapis.com/maps/api/geocode/json"))
                            .addGETParameter("address", text)
                            .addGETParameter("key", apiKey)
                            .addGETParameter("language", Locale.getDefault().getLanguage())
                            .makeCustomRequest(),
                    0, new OnJsonObjectRequestListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Gson maps the JSON onto GeocodingApiResponse, and isStatusOk chooses
                            // between the results callback and the error callback.
                            GeocodingApiResponse geocodingApiResponse = new Gson().fromJson(response.toString(), GeocodingApiResponse.class);
                            if (geocodingApiResponse != null && geocodingApiResponse.isStatusOk()) {
                                listener.onResultsFound(geocodingApiResponse.getResults());
                            } else {
                                listener.onNotFoundOrError();
                            }
                        }

                        @Override
                        public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                            listener.onNotFoundOrError();
                        }

                        @Override
                        public void onAuthFailure(ApiErrorType errorType) {
                            listener.onNotFoundOrError();
                        }
                    });
        } catch (Exception e) {
            listener.onNotFoundOrError();
        }
    }

    public static List<Address> getAddressesByText(String text) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            // Returns up to 50 matches as the Geocoder's own list, which may be empty, or null on
            // an exception.
            List<Address> addresses = geocoder.getFromLocationName(text, 50);
            return addresses;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Address getAddressByLatLng(LatLng latLng) {
        Geocoder geocoder = new Geocoder(JoinrApp.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Joins street and number with one space and treats null parts as empty. "Main St" and "5"
     * give "Main St 5"; no number gives "Main St"; no street gives " 5".
     */
    public static String makeLocationStreetText(Address address) {
        String streetText = address.getThoroughfare();
        String streetNumberText = address.getSubThoroughfare();

        if (streetText == null)
            streetText = "";
        if (streetNumberText == null)
            streetNumberText = "";
        return streetText + (streetNumberText.isEmpty() ? "" : " " + streetNumberText);
    }

    public static boolean checkLocationPermissions(Context context) {
        // Before API 23, permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        int permissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    public static boolean checkGPSEnabled(Context context) {
        return checkGPSEnabled(context, true, true);
    }

    /**
     * GPS must be on; the network provider is needed only when requireNetwork is true. A provider
     * query that throws counts as off. With showAlertDialog set, a failed check also shows the
     * cancelable settings dialog, so the context must be able to host a dialog.
     */
    public static boolean checkGPSEnabled(Context context, boolean requireNetwork, boolean showAlertDialog) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignore) {
        }

        // Example: GPS on and network off passes with requireNetwork false, but fails with
        // requireNetwork true.
        if (!gps_enabled || (!network_enabled && requireNetwork)) {
            if (showAlertDialog)
                createAlertDialogGPSOptions(context);
            return false;
        }

        return true;
    }

    public static AlertDialog createAlertDialogGPSOptions(final Context context) {
        return createAlertDialogGPSOptions(context, false, true);
    }

    /**
     * The positive button opens the system location settings. The optional Done button runs the
     * two-argument check again, which, if location is still off, shows a cancelable dialog without
     * a Done button.
     */
    public static AlertDialog createAlertDialogGPSOptions(final Context context, final boolean showDoneButton, final boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getResources().getString(R.string.dialog_gps_text));
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_gps_open_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg0) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        if (showDoneButton) {
            builder.setNeutralButton(context.getResources().getString(R.string.dialog_done), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg0) {
                    dialog.dismiss();
                    checkGPSEnabled(context);
                }
            });
        }

        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A dialog that must not be cancelled quits the app instead
                if (!cancelable) {
                    System.exit(0);
                }
            }
        });

        // A dialog that is not cancelable cannot be closed with back or an outside tap, so only
        // its buttons close it.
        builder.setCancelable(cancelable);
        return builder.show();
    }

    /**
     * Connect to the GoogleApiClient
     */
    protected synchronized void connectToGooglePlayServices() {
        // The client reports connection and failure events back to this object, and only the
        // location API is added.
        googleApiClient = new GoogleApiClient.Builder(activityContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    /**
     * Disconnect from the GoogleApiClient, for example when the activity is destroyed
     */
    public synchronized void disconnect() {
        // Callbacks are unregistered before disconnecting, so later connection events do not reach
        // this object or its listener.
        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
        }
    }

    /**
     * Request the user's last location
     */
    public void requestUpdate() {
        // Get location if access is granted, otherwise ask the user for the permission
        if (ContextCompat.checkSelfPermission(activityContext, LOCATION_PERMISSIONS) == PackageManager.PERMISSION_GRANTED) {
            // Reads only the cached last known fix and asks for no fresh one. The result can be
            // null, for example when the device has no fix yet, and null is reported to the
            // listener as an error with a fixed message.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastLocation != null) {
                onLocationListener.onGetLocation(lastLocation);
            } else
                onLocationListener.onErrorWhileGettingLocation("Failed to connect to GooglePlayServices!");
        } else {
            // The listener is not called in this branch; the outcome arrives in the activity's
            // onRequestPermissionsResult with this request code, and requestUpdate has to be
            // called again once access is granted.
            ActivityCompat.requestPermissions(activityContext, new String[]{LOCATION_PERMISSIONS}, REQUEST_GETLASTLOCATION);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix and its LatLng without telling the listener.
        lastLocation = location;
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (getLocationASAP) {
            requestUpdate();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure both go to the listener as errors, if a listener is set.
        if (onLocationListener != null)
            onLocationListener.onErrorWhileGettingLocation("Connection suspended!");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (onLocationListener != null)
            onLocationListener.onErrorWhileGettingLocation("Connection failed!");
    }

    /**
     * Interface for getting the current location longitude and latitude, when the activity's googleApiClient is ready
     */
    public interface OnLocationListener {
        void onGetLocation(Location location);

        void onErrorWhileGettingLocation(String errorMessage);
    }

    /**
     * Receives the outcome of the asynchronous web lookup in getGeolocationByText.
     */
    public interface GeolocationListener {
        void onResultsFound(List<GeocodingElement> results);

        void onNotFoundOrError();
    }
}
