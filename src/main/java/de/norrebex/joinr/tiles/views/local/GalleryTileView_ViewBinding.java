/*
 * Binds GalleryTileView's views by id inside a source view and sends clicks on the default-picture
 * button and the delete button to the tile's handlers through ButterKnife's debouncing listener.
 * The constructor throws if any id is missing or has the wrong type. unbind clears every bound
 * field and both click listeners, and may be called only once.
 */
package de.norrebex.joinr.tiles.views.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.CustomViewPager;

public class GalleryTileView_ViewBinding implements Unbinder {
  private GalleryTileView target;

  /**
   * Delete button, kept so unbind can remove its click listener.
   */
  private View view2131296538;

  /**
   * Default-picture button, kept so unbind can remove its click listener.
   */
  private View view2131296694;

  @UiThread
  public GalleryTileView_ViewBinding(GalleryTileView target) {
    // Uses the tile itself as the root that views are searched in.
    this(target, target);
  }

  @UiThread
  public GalleryTileView_ViewBinding(final GalleryTileView target, View source) {
    this.target = target;

    View view;
    target.groupPicture = Utils.findRequiredViewAsType(source, R.id.group_edit_picture, "field 'groupPicture'", ImageView.class);
    // Looked up once as a plain View so the same instance serves both the typed field and the
    // click listener.
    view = Utils.findRequiredView(source, R.id.group_edit_picture_default, "field 'defaultPictureBtn' and method 'onPictureDefaultClick'");
    target.defaultPictureBtn = Utils.castView(view, R.id.group_edit_picture_default, "field 'defaultPictureBtn'", ImageView.class);
    view2131296694 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPictureDefaultClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_button_img, "field 'deleteButton' and method 'onDeleteButtonClick'");
    target.deleteButton = view;
    view2131296538 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDeleteButtonClick();
      }
    });
    target.titleText = Utils.findRequiredView(source, R.id.title_text, "field 'titleText'");
    target.galleryPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'galleryPager'", CustomViewPager.class);
    target.galleryPagerIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'galleryPagerIndicator'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GalleryTileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a repeated unbind hits the check above and throws.
    this.target = null;

    target.groupPicture = null;
    target.defaultPictureBtn = null;
    target.deleteButton = null;
    target.titleText = null;
    target.galleryPager = null;
    target.galleryPagerIndicator = null;

    view2131296694.setOnClickListener(null);
    view2131296694 = null;
    view2131296538.setOnClickListener(null);
    view2131296538 = null;
  }
}
