/*
 * Shows a list of Android Address results as tappable waypoint rows and fills in each row's place
 * and street text by looking up an address from its coordinates. swap replaces the list and causes
 * a rebind, and each row draws its marker and dash lines for the adapter's waypoint type. When a
 * row is attached to the window, its holder starts one background lookup for its item. A
 * successful lookup overwrites that list entry, redraws the row and marks the position as done in
 * a shared position map, so later attaches skip it. All pending lookups share one
 * CompositeDisposable, which swap and destroy clear.
 */
package de.norrebex.joinr.adapters;

import android.location.Address;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.RxUtils;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.location.LocationUtils;
import de.norrebex.joinr.views.DividerView;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterSearchLocation extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fixed at construction. It selects the marker and the dash-line layout for every row.
     */
    private String mWayPointType;
    private @DrawableRes
    int mWayPointMarkerRes;

    public interface SmartLocationAdapterCallback {
        public void clickLocationItem(Address address);
    }

    /**
     * Optional listener for row clicks. While it is null, taps do nothing.
     */
    private SmartLocationAdapterCallback mSmartWayPointAdapterCallback;
    private List<Address> mItems = new ArrayList<>();

    /**
     * Positions whose lookup has already succeeded. A missing key reads as false, which means the
     * lookup is still due.
     */
    private SparseBooleanArray mMapState = new SparseBooleanArray();
    /**
     * Holds the observer of every running lookup, so swap and destroy can dispose all of them at
     * once.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public AdapterSearchLocation(String wayPointType) {
        mWayPointType = wayPointType;
        mWayPointMarkerRes = getMarker(wayPointType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderAddress(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_type_location, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Address address = mItems.get(position);
        ((ViewHolderAddress) holder).bindView(address, mWayPointType);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The holder drops its lookup before the framework processes the detach.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ((ViewHolderAddress) holder).onViewDetached();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ((ViewHolderAddress) holder).onViewAttached();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ((ViewHolderAddress) holder).onViewRecycled();
    }

    /**
     * Positions and running lookups belong to the old list, so both are cleared before the new
     * items arrive. Otherwise a late result could overwrite an entry of the new list.
     */
    public void swap(List<Address> addresses) {
        mMapState.clear();
        mCompositeDisposable.clear();

        mItems.clear();
        mItems.addAll(addresses);
        notifyDataSetChanged();
    }

    /**
     * Disposes of pending lookups and forgets finished positions, but keeps the items.
     */
    public void destroy() {
        mMapState.clear();
        mCompositeDisposable.clear();
    }

    public void setSmartWayPointAdapterCallback(SmartLocationAdapterCallback smartWayPointAdapterCallback) {
        mSmartWayPointAdapterCallback = smartWayPointAdapterCallback;
    }

    /**
     * Any type other than start or end, including the additional type, gets the plain waypoint
     * marker.
     */
    @DrawableRes
    private int getMarker(String waypointType) {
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

    /** {@link AdapterSearchLocation} view */
    class ViewHolderAddress extends RecyclerView.ViewHolder {

        @BindView(R.id.title_text)
        TextView mTitleText;
        @BindView(R.id.location_text)
        TextView mLocationText;
        @BindView(R.id.marker_icon)
        ImageView mMarkerImage;
        @BindView(R.id.ic_dash_line_top)
        DividerView mDashLineTop;
        @BindView(R.id.ic_dash_line_bottom)
        DividerView mDashLineBottom;

        /**
         * The observer of this holder's current lookup, or null when none is running.
         */
        private DisposableSingleObserver<Address> mObserver;

        ViewHolderAddress(View view) {
            super(view);
            ButterKnife.bind(this, view);
            ViewUtils.setOnClickBackgroundColorAnimation(itemView);
        }

        /**
         * Start rows hide the top dash line and end rows hide the bottom one. For any other type,
         * both lines keep whatever visibility they had before.
         */
        void bindView(final Address address, String wayPointType) {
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

            mMarkerImage.setImageResource(mWayPointMarkerRes);
            bindNamePlace(address);
            bindStreet(address);
            itemView.setOnClickListener(v -> {
                if(mSmartWayPointAdapterCallback != null){
                    // The item is read again at click time because a finished lookup may have
                    // replaced it since binding. The bound address is used only when the holder
                    // has no valid position.
                    int pos = getAdapterPosition();
                    Address item = pos >= 0 && pos < mItems.size() ? mItems.get(pos) : address;
                    mSmartWayPointAdapterCallback.clickLocationItem(item);
                }
            });
        }

        /**
         * Disposing of any earlier lookup first keeps at most one lookup running for this holder.
         */
        void onViewAttached() {
            onViewDetached();
            int pos = getAdapterPosition();
            // A lookup starts only for a valid position that has not yet been marked as done in
            // mMapState.
            if(pos >= 0 && pos < mItems.size() && !mMapState.get(pos)){
                Address address = mItems.get(pos);

                mObserver = getObserverSearch();
                // The coordinates come from the current list entry. The Single runs
                // LocationUtils.getAddressByLatLng and uses the schedulers that
                // RxUtils.applySchedulers3 applies.
                getSingleSearch(new LatLng(address.getLatitude(), address.getLongitude()))
                        .compose(RxUtils.applySchedulers3())
                        .subscribeWith(mObserver);
                mCompositeDisposable.add(mObserver);
            }
        }

        void onViewDetached() {
            if(mObserver != null){
                // remove also disposes of the observer, so a result that arrives late is dropped.
                mCompositeDisposable.remove(mObserver);
                mObserver = null;
            }
        }

        /**
         * Cancels any running lookup and then repeats the attach check, which starts a new lookup
         * only if the position is valid and not yet done.
         */
        void onViewRecycled() {
            onViewDetached();
            onViewAttached();
        }

        /**
         * The lookup runs only when the Single is subscribed. Under RxJava, a null result reaches
         * onError instead of onSuccess.
         */
        private Single<Address> getSingleSearch(final LatLng latLng){
            return Single.fromCallable(() -> LocationUtils.getAddressByLatLng(latLng));
        }

        private DisposableSingleObserver<Address> getObserverSearch() {
            return new DisposableSingleObserver<Address>() {
                @Override
                public void onSuccess(Address address) {
                    // The position is read again because the row may have moved or been detached
                    // while the lookup ran.
                    int pos = getAdapterPosition();
                    if(pos >= 0 && pos < mItems.size()){
                        mItems.set(pos, address);
                        bindNamePlace(address);
                        bindStreet(address);
                        // mark where the geocoding is done. to prevent future geocoding calls.
                        mMapState.put(getAdapterPosition(), true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed lookup leaves the row and mMapState as they were, so the next
                    // attach tries again.
                    e.printStackTrace();
                }
            };
        }

        private void bindStreet(Address address) {
            String street = LocationUtils.makeLocationStreetText(address);
            // When the street text is empty, the second line is hidden rather than left blank.
            if(TextUtils.isEmpty(street)){
                mLocationText.setVisibility(View.GONE);
            }else{
                mLocationText.setVisibility(View.VISIBLE);
                mLocationText.setText(street.trim());
            }
        }

        private void bindNamePlace(Address address) {
            String namePlace;
            // Without a locality, the title shows the coordinates with four decimals in German
            // number format. For example, 52.5 and 13.4 become "52,5000, 13,4000". Because this
            // fallback always produces text, the title stays visible.
            if(TextUtils.isEmpty(address.getLocality())){
                namePlace = String.format(Locale.GERMANY, "%.4f, %.4f", address.getLatitude(), address.getLongitude());
            }else{
                namePlace = address.getLocality();
            }

            if(TextUtils.isEmpty(namePlace)){
                mTitleText.setVisibility(View.GONE);
            }else{
                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(namePlace.trim());
            }
        }
    }
}
