/*
 * Shows geocoding search results for a waypoint in a RecyclerView and reports the chosen result to
 * the hosting activity. The waypoint type comes in through the arguments in onCreate and is handed
 * to the adapter. onCreateView inflates and binds the views, onViewCreated builds the list, and
 * onAttach takes the activity as the listener. Each doSearch starts a lookup through
 * LocationUtils, and only the newest lookup may replace the adapter contents. The adapter exists
 * only after the view is created, so results that arrive earlier are dropped.
 */
package de.norrebex.joinr.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.adapters.AdapterSearchLocationGeocodingElements;
import de.norrebex.joinr.adapters.SpacesItemDecoration;
import de.norrebex.joinr.utils.location.LocationUtils;
import de.norrebex.joinr.utils.location.models.GeocodingElement;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class SearchLocationsFragment extends ForegroundFragment {
    public static final String TAG = SearchLocationsFragment.class.getSimpleName();
    @Nullable
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    private Unbinder unbinder;
    private String mWayPointType;
    private AdapterSearchLocationGeocodingElements mAdapter;
    private OnSearchResultListener mCallback;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * doSearch increments this counter, and each callback compares its captured value with it so
     * that replies to older searches are ignored. For example, if searches 1 and 2 are both
     * running and the reply to 1 arrives last, it sees 1 != 2 and is dropped.
     */
    private int mSearchGeneration;


    public static SearchLocationsFragment newInstance(String smartWayPointType) {
        SearchLocationsFragment fragment = new SearchLocationsFragment();
        Bundle b = new Bundle();
        // This key must match the one read in onCreate; otherwise mWayPointType stays null.
        b.putString("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE", smartWayPointType);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the type stays null, and the adapter is then built with null.
        if (getArguments() != null) {
            mWayPointType = getArguments().getString("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_locations, container, false);
        // The Unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindRecyclerView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not an Activity leaves mCallback null, so the adapter's selection
        // callback has no listener to call.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (activity != null) {
            try {
                mCallback = (OnSearchResultListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnSearchResultListener");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // clear drops any pending subscriptions but leaves the container usable for a recreated
        // view, which dispose would not.
        if (!mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.clear();
        }

        unbinder.unbind();
        super.onDestroyView();
    }

    public void doSearch(String text) {
        mCompositeDisposable.clear();
        // Copied into a final local so the anonymous listener can compare it with the field when
        // the reply arrives.
        final int generation = ++mSearchGeneration;

        LocationUtils.getGeolocationByText(text, new LocationUtils.GeolocationListener() {
            @Override
            public void onResultsFound(List<GeocodingElement> results) {
                refreshList(results);
            }

            @Override
            public void onNotFoundOrError() {
                refreshList(null);
            }

            // Not-found and error replies pass null to swap. The update is skipped if a newer
            // search has started, the fragment is detached, or the list is not built yet.
            // Exceptions from swap are swallowed.
            private void refreshList(@Nullable List<GeocodingElement> results) {
                try {
                    if (generation == mSearchGeneration && isAdded() && mAdapter != null) mAdapter.swap(results);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void bindRecyclerView() {
        // The cast assumes the default item animator is a SimpleItemAnimator. Turning off change
        // animations stops updated rows from cross-fading.
        mRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // 6 dp is converted to pixels using the screen density (6 × 2.0 = 12 px at density 2.0)
        // and passed as both spacing values.
        SpacesItemDecoration decoration = new SpacesItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
        mRecyclerView.addItemDecoration(decoration);

        mAdapter = new AdapterSearchLocationGeocodingElements(mWayPointType);
        // A tap on a result goes straight to the activity listener captured in onAttach.
        mAdapter.setSmartWayPointAdapterCallback(element -> {
            mCallback.addressSelectedFromSearchList(element);
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The hosting activity must implement this interface, or onAttach throws ClassCastException.
     */
    public interface OnSearchResultListener {
        void addressSelectedFromSearchList(GeocodingElement element);
    }
}
