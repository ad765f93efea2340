/*
 * Adapts a list of gallery images to a RecyclerView with multi-selection. Each holder sizes its
 * image from the original height-to-width ratio, loads a thumbnail through the Picasso loader, and
 * shows a check overlay when the multi-choice helper marks its position checked. Selections are
 * read back from the helper's checked positions, and items can be removed by id with a matching
 * removal notification.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.DynamicHeightImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdGalleryTile extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;
  /**
   * Holds the caller's list itself, not a copy, so remove() also changes the caller's list.
   */
  private List<GalleryImage> mGalleryImages;
  /**
   * Built with this adapter, it keeps the checked positions that bindView() and getSelections()
   * read.
   */
  private final MultiChoiceHelper mMultiChoiceHelper;
  private OnItemClickListener mOnItemClickListener;

  public interface OnItemClickListener {
    void onClickItem(int position);
  }

  public AdGalleryTile(final AppCompatActivity activity, List<GalleryImage> objects) {
    mContext = activity;
    mGalleryImages = objects;
    mMultiChoiceHelper = new MultiChoiceHelper(activity, this);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(mContext).inflate(R.layout.item_tile_gallery, parent, false);
    GalleryViewHolder mGalleryViewHolder = new GalleryViewHolder(view);
    view.setTag(mGalleryViewHolder);
    return mGalleryViewHolder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((GalleryViewHolder)holder).bindView();
  }

  @Override public int getItemCount() {
    return mGalleryImages.size();
  }

  /**
   * Gets a list of all items currently selected in the gallery
   *
   * @return the list of currently selected images
   */
  public List<GalleryImage> getSelections() {
    List<GalleryImage> mSelections = new ArrayList<>();
    SparseBooleanArray mBooleanArray = getMultiChoiceHelper().getCheckedItemPositions();
    // The array may hold false entries for positions that were checked and then cleared, so only
    // true values count; keys {1:true, 4:false, 6:true} yield images 1 and 6, in key order.
    for (int i = 0; i < mBooleanArray.size(); i++) {
      if (mBooleanArray.get(mBooleanArray.keyAt(i))) {
        mSelections.add(mGalleryImages.get(mBooleanArray.keyAt(i)));
      }
    }
    return mSelections;
  }

  /**
   * Removes the first gallery item with the given id.
   *
   * @param id the id of the image to remove
   */
  public void remove(@NonNull String id) {
    // Counts the iterator's index so notifyItemRemoved gets the removed item's position; with ids
    // [a, null, b, b], remove("b") drops only index 2.
    int position = 0;
    for (Iterator<GalleryImage> i = mGalleryImages.iterator(); i.hasNext();) {
      GalleryImage item = i.next();
      if (item != null && !TextUtils.isEmpty(item.getId()) && item.getId().equals(id)) {
        i.remove();
        notifyItemRemoved(position);
        break;
      }
      position++;
    }
  }

  public void setMultiChoiceModeListener(MultiChoiceHelper.MultiChoiceModeListener listener) {
    mMultiChoiceHelper.setMultiChoiceModeListener(listener);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    mOnItemClickListener = listener;
  }

  public MultiChoiceHelper getMultiChoiceHelper() {
    return mMultiChoiceHelper;
  }

  class GalleryViewHolder extends MultiChoiceHelper.ViewHolder implements View.OnClickListener {
    @BindView(R.id.image) DynamicHeightImageView image;
    @BindView(R.id.check_image) DynamicHeightImageView checkImage;

    GalleryViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }

    void bindView() {
      // Registers this holder with the helper at its current position before the checked state is
      // read below.
      bind(mMultiChoiceHelper, getAdapterPosition());
      GalleryImage galleryImage = mGalleryImages.get(getAdapterPosition());
      // Height over width, so an 800 wide, 600 high original gives 0.75.
      float ratio = (galleryImage.getOriginalHeight() * 1.0f) / (galleryImage.getOriginalWidth());
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
      // The height follows the current layout width; a width of 400 with ratio 0.75 gives 300,
      // truncated by the int cast.
      layoutParams.height = (int) (layoutParams.width * ratio);
      image.setLayoutParams(layoutParams);
      image.setRatio(ratio);
      PicassoImageLoader.getInstance(mContext).loadImage(galleryImage.getFullResourceURL("256x.jpg"), image, true, new Callback() {
        @Override public void onSuccess() {
        }

        @Override public void onError() {

        }
      });
      // The overlay gets the same params and ratio as the image so it covers it exactly.
      if (mMultiChoiceHelper.isItemChecked(getAdapterPosition())) {
        checkImage.setVisibility(View.VISIBLE);
        checkImage.setLayoutParams(layoutParams);
        checkImage.setRatio(ratio);
      } else {
        checkImage.setVisibility(View.GONE);
      }

      setOnClickListener(this);
    }

    @Override public void onClick(View v) {
      // Without a listener a click does nothing; with one it reports the holder's adapter
      // position.
      if (mOnItemClickListener != null) {
        mOnItemClickListener.onClickItem(getAdapterPosition());
      }
    }
  }
}
