/*
 * Lists geocoding results as waypoint rows and reports a tapped result to an optional callback.
 * swap replaces the whole list and triggers a rebind. Each holder then draws the marker and dash
 * lines for the adapter's waypoint type, shows the formatted address or coordinates as the title,
 * and shows the route and street number as a second line. Unlike the Address-based adapter, it
 * runs no lookups of its own and keeps no per-position state, so its rows show only what the
 * elements already contain.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.location.models.AddressComponent;
import de.norrebex.joinr.utils.location.models.GeocodingElement;
import de.norrebex.joinr.views.DividerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterSearchLocationGeocodingElements extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set once in the constructor. It controls the marker and dash lines of every row.
     */
    private String mWayPointType;
    private @DrawableRes
    int mMarkerRes;

    public interface SmartLocationAdapterCallback {
        public void clickLocationItem(GeocodingElement element);
    }

    private SmartLocationAdapterCallback mSmartWayPointAdapterCallback;
    /**
     * The backing list. swap refills it in place, so it is never null.
     */
    private List<GeocodingElement> mItems = new ArrayList<>();

    public AdapterSearchLocationGeocodingElements(String wayPointType) {
        mWayPointType = wayPointType;
        mMarkerRes = getMarkerIconRes(wayPointType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderAddress(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_type_location, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GeocodingElement element = mItems.get(position);
        ((ViewHolderAddress) holder).bindView(element, mWayPointType);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void swap(List<GeocodingElement> addresses) {
        mItems.clear();
        // A null or empty argument leaves the list empty, and the list still rebinds.
        if (addresses != null && addresses.size() > 0) {
            mItems.addAll(addresses);
        }
        notifyDataSetChanged();
    }

    public void setSmartWayPointAdapterCallback(SmartLocationAdapterCallback smartWayPointAdapterCallback) {
        mSmartWayPointAdapterCallback = smartWayPointAdapterCallback;
    }

    /**
     * Start and end get their own icons. The additional type and any unknown type share the plain
     * waypoint icon.
     */
    @DrawableRes
    private int getMarkerIconRes(String waypointType) {
        @DrawableRes int iconRes;
        switch (waypointType){
            case "WAYPOINT_TYPE_START":
                iconRes = R.drawable.ic_map_start;
                break;
            case "WAYPOINT_TYPE_ADDITIONAL":
                iconRes = R.drawable.ic_waypoint;
                break;
            case "WAYPOINT_TYPE_END":
                iconRes = R.drawable.ic_waypoint_end;
                break;
            default:
                iconRes = R.drawable.ic_waypoint;
        }
        return iconRes;
    }

    /** {@link AdapterSearchLocationGeocodingElements} view */
    class ViewHolderAddress extends RecyclerView.ViewHolder {

        @BindView(R.id.title_text)
        TextView mTitleText;
        @BindView(R.id.location_text)
        TextView mLocationText;
        @BindView(R.id.marker_icon)
        ImageView mMarkerIcon;
        @BindView(R.id.ic_dash_line_top)
        DividerView mDashLineTop;
        @BindView(R.id.ic_dash_line_bottom)
        DividerView mDashLineBottom;

        ViewHolderAddress(View view) {
            super(view);
            ButterKnife.bind(this, view);
            ViewUtils.setOnClickBackgroundColorAnimation(itemView);
        }

        /**
         * Only the three known types change the dash lines. Any other type leaves them as they
         * were last set.
         */
        void bindView(final GeocodingElement element, String wayPointType) {
            switch (wayPointType){
                case "WAYPOINT_TYPE_START":
                    mDashLineTop.setVisibility(View.GONE);
                    mDashLineBottom.setVisibility(View.VISIBLE);
                    break;
                case "WAYPOINT_TYPE_ADDITIONAL":
                    mDashLineTop.setVisibility(View.VISIBLE);
                    mDashLineBottom.setVisibility(View.VISIBLE);
                    break;
                case "WAYPOINT_TYPE_END":
                    mDashLineTop.setVisibility(View.VISIBLE);
                    mDashLineBottom.setVisibility(View.GONE);
                    break;
            }

            mMarkerIcon.setImageResource(mMarkerRes);
            bindNamePlace(element, mTitleText);
            bindStreet(element, mLocationText);
            // The click passes the element captured at bind time. Nothing replaces items after
            // binding, so that element stays current.
            itemView.setOnClickListener(v -> {
                if(mSmartWayPointAdapterCallback != null)
                    mSmartWayPointAdapterCallback.clickLocationItem(element);
            });
        }

        private void bindStreet(GeocodingElement element, TextView streetTextView) {
            String street = getStreetName(element);
            // Rows without a route have an empty street name, so their second line is hidden.
            if(TextUtils.isEmpty(street)){
                streetTextView.setVisibility(View.GONE);
            }else{
                streetTextView.setVisibility(View.VISIBLE);
                streetTextView.setText(street.trim());
            }
        }

        private void bindNamePlace(GeocodingElement element, TextView titleTextView) {
            // Requires a geometry with a location. The coordinates are formatted with four
            // decimals in the device's default locale, so the decimal separator can vary.
            LatLng latLng = element.getGeometry().getLocation();
            String formatCoords = String.format(Locale.getDefault(), "%.4f, %.4f", latLng.latitude, latLng.longitude);
            String formattedAddress = element.getFormattedAddress();

            // The formatted address is preferred. The coordinate text is used only when that
            // address is empty, which keeps the title from ever being empty here.
            String cityName = !TextUtils.isEmpty(formattedAddress) ? formattedAddress : formatCoords;
            if(TextUtils.isEmpty(cityName)){
                titleTextView.setVisibility(View.GONE);
            }else{
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(cityName.trim());
            }
        }

        /**
         * Joins the route and street number with a space. For example, route "Main Street" and
         * number "5" give "Main Street 5". A number without a route is dropped, and a missing
         * route gives an empty string.
         */
        private String getStreetName(GeocodingElement element) {
            AddressComponent route = element.getAddressComponent("route");
            AddressComponent number = element.getAddressComponent("street_number");
            String fullStreetName = "";
            if (route != null) {
                fullStreetName += route.getLongName();
                if (number != null) {
                    fullStreetName += " " + number.getLongName();
                }
            }
            return fullStreetName;
        }

        /**
         * Returns the long name of the locality component, or an empty string when the element has
         * none.
         */
        private String getCityName(GeocodingElement element) {
            String cityName = "";
            AddressComponent address = element.getAddressComponent("locality");
            if (address != null) {
                cityName = address.getLongName();
            }
            return cityName;
        }
    }
}
