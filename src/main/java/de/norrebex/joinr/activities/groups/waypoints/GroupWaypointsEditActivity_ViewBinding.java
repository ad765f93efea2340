/*
 * Binds the waypoint edit screen's views into activity fields. Clicks on the save button go to
 * onSaveClick and clicks on the upload-image view go to onUploadImageClicked. The title and
 * description fields send each finished edit to afterTitleInput or afterDescriptionInput. Unlike a
 * binding with a parent, it implements Unbinder directly. Each text watcher is stored beside its
 * view, so unbind can remove that same instance. unbind may run only once.
 */
package de.norrebex.joinr.activities.groups.waypoints;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.views.DividerView;

public class GroupWaypointsEditActivity_ViewBinding implements Unbinder {
  private GroupWaypointsEditActivity target;

  private View view7f090103;

  private View view7f090381;
  private TextWatcher view7f090381TextWatcher;

  private View view7f09011c;
  private TextWatcher view7f09011cTextWatcher;

  private View view7f0903dd;

  @UiThread
  public GroupWaypointsEditActivity_ViewBinding(GroupWaypointsEditActivity target) {
    // The one-argument form binds against the decor view, so setContentView must have run before
    // this is built.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupWaypointsEditActivity_ViewBinding(final GroupWaypointsEditActivity target, View source) {
    // The stored target lets unbind null the fields, and its null state marks the bindings as
    // cleared.
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.create_group_wps_save, "field 'saveBtn' and method 'onSaveClick'");
    target.saveBtn = Utils.castView(view, R.id.create_group_wps_save, "field 'saveBtn'", Button.class);
    view7f090103 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.title_input, "field 'waypointTitleEdit' and method 'afterTitleInput'");
    target.waypointTitleEdit = Utils.castView(view, R.id.title_input, "field 'waypointTitleEdit'", EditText.class);
    view7f090381 = view;
    // Only afterTextChanged does any work, so afterTitleInput gets the Editable after each change.
    // If that handler edits the text, the watcher fires again.
    view7f090381TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.afterTitleInput(p0);
      }
    };
    ((TextView) view).addTextChangedListener(view7f090381TextWatcher);
    target.waypointLocationText = Utils.findRequiredViewAsType(source, R.id.location_text, "field 'waypointLocationText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.description_edit, "field 'waypointDescriptionEdit' and method 'afterDescriptionInput'");
    target.waypointDescriptionEdit = Utils.castView(view, R.id.description_edit, "field 'waypointDescriptionEdit'", EditText.class);
    view7f09011c = view;
    // This description watcher works like the title watcher: only afterTextChanged forwards the
    // Editable, here to afterDescriptionInput.
    view7f09011cTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.afterDescriptionInput(p0);
      }
    };
    ((TextView) view).addTextChangedListener(view7f09011cTextWatcher);
    // These views are fields only, with no listeners, so unbind just nulls them.
    target.waypointDateText = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'waypointDateText'", TextView.class);
    target.waypointPlaceImage = Utils.findRequiredViewAsType(source, R.id.place_image, "field 'waypointPlaceImage'", ImageView.class);
    target.waypointMarkerIcon = Utils.findRequiredViewAsType(source, R.id.marker_icon, "field 'waypointMarkerIcon'", ImageView.class);
    target.mDashLineTop = Utils.findRequiredViewAsType(source, R.id.ic_dash_line_top, "field 'mDashLineTop'", DividerView.class);
    target.mDashLineBottom = Utils.findRequiredViewAsType(source, R.id.ic_dash_line_bottom, "field 'mDashLineBottom'", DividerView.class);
    // mUploadImage is assigned without a cast, so it can be any View type in the layout.
    view = Utils.findRequiredView(source, R.id.upload_image, "field 'mUploadImage' and method 'onUploadImageClicked'");
    target.mUploadImage = view;
    view7f0903dd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUploadImageClicked();
      }
    });
    target.waypointInfoLayout = Utils.findRequiredViewAsType(source, R.id.way_point_info_layout, "field 'waypointInfoLayout'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupWaypointsEditActivity target = this.target;
    // A second unbind call throws here instead of removing listeners from views that were already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveBtn = null;
    target.toolbar = null;
    target.waypointTitleEdit = null;
    target.waypointLocationText = null;
    target.waypointDescriptionEdit = null;
    target.waypointDateText = null;
    target.waypointPlaceImage = null;
    target.waypointMarkerIcon = null;
    target.mDashLineTop = null;
    target.mDashLineBottom = null;
    target.mUploadImage = null;
    target.waypointInfoLayout = null;

    // Listeners and watchers are detached before their references are dropped.
    // removeTextChangedListener needs the exact watcher instance that was added, so the watchers
    // were kept in fields.
    view7f090103.setOnClickListener(null);
    view7f090103 = null;
    ((TextView) view7f090381).removeTextChangedListener(view7f090381TextWatcher);
    view7f090381TextWatcher = null;
    view7f090381 = null;
    ((TextView) view7f09011c).removeTextChangedListener(view7f09011cTextWatcher);
    view7f09011cTextWatcher = null;
    view7f09011c = null;
    // The upload-image view is released last, and that completes the teardown, since this class
    // has no parent unbind to call.
    view7f0903dd.setOnClickListener(null);
    view7f0903dd = null;
  }
}
