/*
 * Shows an ordered route of waypoints in a RecyclerView: a start row, marker rows, an end row, and
 * a button row for any null entry. The constructor and swap both pass the incoming list through
 * modifyWayPointsForAdapter, which sorts it and, in edit mode, adds start, marker and end entries
 * that are rendered as prompts when they count as fake. getItemViewType picks the row kind for
 * each entry, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Row
 * clicks, swipe dismissals and button taps all go to SmartWayPointAdapterCallback, and only in
 * edit mode.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.adapters.swipe.ItemTouchHelperAdapter;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WayPointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    public static boolean mIsShowBtn;
    /**
     * View-type codes that getItemViewType returns and the create and bind switches test; start,
     * marker and end rows share one layout, and the button row uses another.
     */
    public static final int TYPE_CELL_BUTTON = 3;
    private static final int TYPE_CELL_MARKER = 0;
    private static final int TYPE_CELL_START = 1;
    private static final int TYPE_CELL_END = 2;
    /**
     * Rows in display order. The list may hold null entries, which become button rows.
     * modifyWayPointsForAdapter appends to it in place, so callers must clear it first.
     */
    private List<Waypoint> mItems = new ArrayList<>();
    private Context mContext;
    /**
     * Set once at construction; it controls whether prompt entries are added, whether clicks and
     * swipes are reported, and what isItemScrollable returns.
     */
    private boolean mIsEditMode;
    /**
     * May be null, and every use checks for that. Point rows get a click listener only if this is
     * already set when their holder is created, so set it before the list first lays out.
     */
    private SmartWayPointAdapterCallback mSmartWayPointAdapterCallback;

    public WayPointsAdapter(Context context, List<Waypoint> items, boolean isEditMode) {
        mContext = context;
        mIsEditMode = isEditMode;
        modifyWayPointsForAdapter(items, isEditMode);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //When you get here, your getItemViewType() will already have returned a certain int viewType
        //Create a container that will hold the the item data that is of this viewType, and return it;
        //This container will be passed to onBindViewHolder for containing the data at the appropriate index

        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case TYPE_CELL_MARKER:
            case TYPE_CELL_START:
            case TYPE_CELL_END:
                viewHolder = new ViewHolderWayPoint(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_type_way_point, parent, false));
                break;
            case TYPE_CELL_BUTTON:
                viewHolder = new ViewHolderWayButton(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_type_way_point_btn, parent, false));
                break;
            default:
                // Only reachable with a code outside 0 to 3, which getItemViewType never returns.
                throw new RuntimeException("Can't define view");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        //This method is kinda the opposite of getItemViewType():
        //The holder at or under the index is being returned to you so that you can set the proper data into it
        //Here you call the getItemViewType and then you can attach stuff to the given holder
        //So instead of making the holder in the onCreateViewHolder above, you get the view holder created for you here
        //Therefore you can use this method to map data with those views. :)

        switch (getItemViewType(viewHolder.getAdapterPosition())) {
            // Marker rows show the waypoint icon with dash lines above and below to join their
            // neighbours. A fake entry hides the description, location and image that a recycled
            // holder may still show, and shows the add-waypoints prompt instead; for real points,
            // bindView sets those visibilities again.
            case TYPE_CELL_MARKER: {
                Waypoint waypoint = mItems.get(i);
                ViewHolderWayPoint vh = (ViewHolderWayPoint) viewHolder;

                vh.markerImage.setImageResource(R.drawable.ic_waypoint);
                vh.icDashLineTop.setVisibility(View.VISIBLE);
                vh.icDashLineBottom.setVisibility(View.VISIBLE);

                if (isFakePoint(waypoint)) {
                    vh.descriptionText.setVisibility(View.GONE);
                    vh.locationText.setVisibility(View.GONE);
                    vh.placeImage.setVisibility(View.GONE);
                    vh.titleText.setVisibility(View.VISIBLE);
                    vh.titleText.setText(R.string.add_waypoints);
                } else {
                    vh.bindView(waypoint);
                }
                break;
            }
            // The start row hides the upper dash line, since nothing comes before it, and asks for
            // a start point when its entry is fake.
            case TYPE_CELL_START: {
                Waypoint waypoint = mItems.get(i);
                ViewHolderWayPoint vh = (ViewHolderWayPoint) viewHolder;

                vh.markerImage.setImageResource(R.drawable.ic_map_start);
                vh.icDashLineTop.setVisibility(View.GONE);
                vh.icDashLineBottom.setVisibility(View.VISIBLE);
                if (isFakePoint(waypoint)) {
                    vh.descriptionText.setVisibility(View.GONE);
                    vh.locationText.setVisibility(View.GONE);
                    vh.placeImage.setVisibility(View.GONE);
                    vh.titleText.setVisibility(View.VISIBLE);
                    vh.titleText.setText(R.string.add_your_start_point);
                } else {
                    vh.bindView(waypoint);
                }
                break;
            }
            // The end row mirrors the start row: the lower dash line is hidden, and it shows the
            // destination prompt when its entry is fake.
            case TYPE_CELL_END: {
                Waypoint waypoint = mItems.get(i);
                ViewHolderWayPoint vh = (ViewHolderWayPoint) viewHolder;

                vh.icDashLineTop.setVisibility(View.VISIBLE);
                vh.icDashLineBottom.setVisibility(View.GONE);

                vh.markerImage.setImageResource(R.drawable.ic_waypoint_end);
                if (isFakePoint(waypoint)) {
                    vh.descriptionText.setVisibility(View.GONE);
                    vh.locationText.setVisibility(View.GONE);
                    vh.placeImage.setVisibility(View.GONE);
                    vh.titleText.setVisibility(View.VISIBLE);
                    vh.titleText.setText(R.string.add_your_destination);
                } else {
                    vh.bindView(waypoint);
                }
                break;
            }
            // Button rows carry no waypoint; their bind only picks a background from whether any
            // real point exists.
            case TYPE_CELL_BUTTON: {
                ViewHolderWayButton vh = (ViewHolderWayButton) viewHolder;
                vh.bindView();
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the only case that gives a button row. Start is tested before end, so an
        // item flagged as both counts as a start.
        Waypoint item = mItems.get(position);
        if (item != null) {
            if (item.isStartPoint()) {
                return TYPE_CELL_START;
            }
            if (item.isEndPoint()) {
                return TYPE_CELL_END;
            }
            return TYPE_CELL_MARKER;
        }
        return TYPE_CELL_BUTTON;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Rebuilds from an empty list because modifyWayPointsForAdapter appends; the edit mode fixed
     * at construction decides whether prompt entries come back.
     */
    public void swap(List<Waypoint> dataList) {
        mItems.clear();
        modifyWayPointsForAdapter(dataList, mIsEditMode);
        notifyDataSetChanged();
    }

    public void setSmartWayPointAdapterCallback(SmartWayPointAdapterCallback mSmartWayPointAdapterCallback) {
        this.mSmartWayPointAdapterCallback = mSmartWayPointAdapterCallback;
    }

    private void modifyWayPointsForAdapter(List<Waypoint> dataList, boolean isEditMode) {
        // Null or empty input leaves mItems empty outside edit mode; in edit mode the list becomes
        // exactly start, marker, end.
        if (dataList != null && dataList.size() != 0) {
            mItems.addAll(dataList);
            // Sorts start points first, end points last, and everything else by ascending sort
            // order: sort orders 5 and 2 plus an end and a start come out as start, 2, 5, end. If
            // a getter throws, for example on a null entry, the pair compares as equal and sorting
            // goes on.
            Collections.sort(mItems, (p1, p2) -> {
                try {
                    if (p1.isStartPoint())
                        return -1;
                    if (p2.isStartPoint())
                        return 1;
                    if (p1.isEndPoint())
                        return 1;
                    if (p2.isEndPoint())
                        return -1;
                    return Integer.compare(p1.getSortOrder(), p2.getSortOrder());
                } catch (Exception e) {
                    return 0;
                }
            });
            // A start entry goes at the top and an end entry at the bottom only when no non-fake
            // point of that type exists. A marker entry is then always placed just before the last
            // row, so a real start, A, end becomes start, A, marker, end.
            if (isEditMode) {
                if (!isContainType("start"))
                    mItems.add(0, new Waypoint("start"));
                if (!isContainType("end"))
                    mItems.add(new Waypoint("end"));
                mItems.add(mItems.size() - 1, new Waypoint("marker"));
            }
        } else if (isEditMode) {
            mItems.add(new Waypoint("start"));
            mItems.add(new Waypoint("marker"));
            mItems.add(new Waypoint("end"));
        }
    }

    /**
     * True only in edit mode for a non-fake row. A position outside the list makes get throw,
     * which is caught and returns false.
     */
    public boolean isItemScrollable(int position) {
        try {
            if (mIsEditMode && !isFakePoint(mItems.get(position))) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Null waypoints, waypoints without a position, and local waypoints count as fake: they show
     * prompt text instead of content, and click callbacks receive null for them.
     */
    private boolean isFakePoint(Waypoint waypoint) {
        return waypoint == null || waypoint.getPosition() == null || waypoint.isLocal();
    }

    /**
     * Fake entries are skipped, so prompt entries never satisfy the check. Real points need a
     * non-null type, or equals throws.
     */
    private boolean isContainType(String key) {
        for (int i = 0; i < mItems.size(); i++) {
            Waypoint waypoint = mItems.get(i);
            if (!isFakePoint(waypoint)) {
                if (waypoint.getType().equals(key))
                    return true;
            }
        }
        return false;
    }

    /**
     * Only reports the swiped item to the callback. Nothing here removes the entry from mItems or
     * notifies the adapter.
     */
    @Override
    public void onItemDismiss(int position) {
        if (mSmartWayPointAdapterCallback != null && mIsEditMode && position != RecyclerView.NO_POSITION) {
            mSmartWayPointAdapterCallback.markedRemoved(mItems.get(position));
        }
    }

    /**
     * True as soon as one entry is not fake; this sets the button's look and decides whether a tap
     * opens the map.
     */
    private boolean isCanShowWayPoints() {
        for (Waypoint waypoint : mItems) {
            if (!isFakePoint(waypoint)) {
                return true;
            }
        }
        return false;
    }

    public interface SmartWayPointAdapterCallback {
        void clickedPointItem(int position, Waypoint waypoint);

        void clickedStartPointItem(int position, Waypoint waypoint);

        void clickedEndPointItem(int position, Waypoint waypoint);

        void markedRemoved(Waypoint waypoint);

        void openMap();
    }

    /**
     * Holder for start, marker and end rows; ButterKnife.bind fills its annotated fields in the
     * constructor.
     */
    class ViewHolderWayPoint extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.title_text)
        TextView titleText;

        @BindView(R.id.location_text)
        TextView locationText;

        @BindView(R.id.description_text)
        TextView descriptionText;

        @BindView(R.id.marker_icon)
        ImageView markerImage;

        @BindView(R.id.place_image)
        ImageView placeImage;

        @BindView(R.id.ic_dash_line_top)
        View icDashLineTop;

        @BindView(R.id.ic_dash_line_bottom)
        View icDashLineBottom;

        ViewHolderWayPoint(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Checked once, at creation. A holder created before a callback is set, or outside
            // edit mode, never gets a click listener, even when it is reused later.
            if (mSmartWayPointAdapterCallback != null && mIsEditMode) {
                ViewUtils.setOnClickBackgroundColorAnimation(itemView);
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data is
            // changing, and a click at that moment is ignored.
            if (mSmartWayPointAdapterCallback != null && mIsEditMode
                    && getAdapterPosition() != RecyclerView.NO_POSITION) {
                Waypoint point = mItems.get(getAdapterPosition());
                // Prompt rows pass null to the callback instead of their fake entry.
                if (isFakePoint(point)) point = null;
                switch (WayPointsAdapter.this.getItemViewType(getAdapterPosition())) {
                    case TYPE_CELL_MARKER:
                        mSmartWayPointAdapterCallback.clickedPointItem(getAdapterPosition(), point);
                        break;
                    case TYPE_CELL_START:
                        mSmartWayPointAdapterCallback.clickedStartPointItem(getAdapterPosition(), point);
                        break;
                    case TYPE_CELL_END:
                        mSmartWayPointAdapterCallback.clickedEndPointItem(getAdapterPosition(), point);
                        break;
                }
            }
        }

        void bindView(Waypoint waypoint) {
            titleText.setVisibility(View.VISIBLE);

            // The title falls back to the place name; if both are empty, the title view is hidden.
            if (!TextUtils.isEmpty(waypoint.getTitle())) {
                titleText.setText(waypoint.getTitle());
            } else if (!TextUtils.isEmpty(waypoint.getPlaceName())) {
                titleText.setText(waypoint.getPlaceName());
            } else {
                titleText.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(waypoint.getDescriptionText())) {
                descriptionText.setVisibility(View.GONE);
            } else {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(waypoint.getDescriptionText());
            }

            locationText.setText(waypoint.getFormattedLocationName());
            // Hidden when the formatted location name is empty, so the blank line takes no space.
            locationText.setVisibility(locationText.getText().length() > 0 ? View.VISIBLE : View.GONE);

            // A recycled holder still has the previous row's bitmap. Clearing it first stops that
            // image from showing while the new one loads, or when there is no image at all.
            placeImage.setImageBitmap(null);//clear image
            // A local image path takes priority over the remote thumbnail. If neither exists, or
            // the thumbnail URL is empty, the image view is hidden.
            if (waypoint.getLocalImagePath() != null) {
                placeImage.setVisibility(View.VISIBLE);
                PicassoImageLoader.getInstance(mContext)
                        .loadImage(waypoint.getLocalImagePath(), placeImage, null);
            } else if (waypoint.getImage() != null) {
                String image = waypoint.getImage().getResourceThumbnailUrl();
                if (!TextUtils.isEmpty(image)) {
                    placeImage.setVisibility(View.VISIBLE);
                    PicassoImageLoader.getInstance(mContext)
                            .loadImage(image, placeImage, null);
                } else {
                    placeImage.setVisibility(View.GONE);
                }
            } else {
                placeImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for the button row. Unlike point rows, it always gets a click listener, and onClick
     * then checks the conditions itself.
     */
    public class ViewHolderWayButton extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.view_btn)
        TextView viewBtn;

        ViewHolderWayButton(View view) {
            super(view);
            ButterKnife.bind(this, view);
            itemView.setOnClickListener(this);
            ViewUtils.setOnClickBackgroundColorAnimation(itemView);
        }

        void bindView() {
            viewBtn.setBackgroundResource(isCanShowWayPoints() ?
                    R.drawable.button_primary :
                    R.drawable.button_secondary);
        }

        @Override
        public void onClick(View view) {
            // Opens the map only when a callback is set, edit mode is on and at least one real
            // point exists; otherwise the tap just plays the click animation.
            if (mSmartWayPointAdapterCallback != null && mIsEditMode && isCanShowWayPoints()) {
                mSmartWayPointAdapterCallback.openMap();
            }
        }
    }

}
