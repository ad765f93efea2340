/*
 * Connects ShareGroupActivity's toolbar, QR image, progress view, title and description texts,
 * three share buttons, the usage plus and minus buttons, the usage counter and the usage layout to
 * views under a root view. Clicks on the five buttons are routed to the matching handlers. Each
 * clickable view is also kept in its own field so unbind can remove its listener after the
 * activity fields are nulled, and unbind may run only once per binding.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class ShareGroupActivity_ViewBinding implements Unbinder {
    private ShareGroupActivity target;

    private View view7f0f0111;

    private View view7f0f010d;

    private View view7f0f010e;

    private View view7f0f0106;

    private View view7f0f0107;

    @UiThread
    public ShareGroupActivity_ViewBinding(ShareGroupActivity target) {
        // With the decor view as root, every id is searched across the whole activity window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ShareGroupActivity_ViewBinding(final ShareGroupActivity target, View source) {
        // Stored so unbind can later clear the fields of this same activity.
        this.target = target;

        View view;
        // Looked up as a plain view first and cast in a second step, so a wrong view type is
        // reported with the field name in the message.
        view = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = Utils.castView(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.activity_share_code_img, "field 'imageView'", ImageView.class);
        target.imageProgressBar = Utils.findRequiredView(source, R.id.activity_share_code_img_progress, "field 'imageProgressBar'");
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.activity_share_code_title, "field 'textTitle'", TextView.class);
        target.textDescription = Utils.findRequiredViewAsType(source, R.id.activity_share_code_description, "field 'textDescription'", TextView.class);
        // The description names both the field and the handler method, and it appears in the
        // failure message if the id is missing from the layout.
        view = Utils.findRequiredView(source, R.id.activity_share_code_link_share_generic, "field 'shareLinkGeneric' and method 'onShareLinkClickGenericClick'");
        target.shareLinkGeneric = view;
        view7f0f0111 = view;
        // Debouncing listeners drop further clicks until the main thread has handled the current
        // one, so a quick double tap does not start two shares or two link requests.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShareLinkClickGenericClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_share_code_link_share_facebook, "field 'shareLinkFacebook' and method 'onShareLinkClickFacebookClick'");
        target.shareLinkFacebook = view;
        view7f0f010d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShareLinkClickFacebookClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_share_code_link_share_twitter, "field 'shareLinkTwitter' and method 'onShareLinkClickTwitterClick'");
        target.shareLinkTwitter = view;
        view7f0f010e = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShareLinkClickTwitterClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_share_code_usages_plus, "field 'linkUsagesPlus' and method 'onUsagesPlusClick'");
        target.linkUsagesPlus = view;
        view7f0f0106 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUsagesPlusClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_share_code_usages_minus, "field 'linkUsagesMinus' and method 'onUsagesMinusClick'");
        target.linkUsagesMinus = view;
        view7f0f0107 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUsagesMinusClick();
            }
        });
        target.linkUsagesLimit = Utils.findRequiredViewAsType(source, R.id.activity_share_code_usages_number, "field 'linkUsagesLimit'", TextView.class);
        target.linkUsagesLayout = Utils.findRequiredView(source, R.id.activity_share_code_usages, "field 'linkUsagesLayout'");
    }

    @Override
    @CallSuper
    public void unbind() {
        ShareGroupActivity target = this.target;
        // Calling unbind twice fails here, before any field is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.imageView = null;
        target.imageProgressBar = null;
        target.textTitle = null;
        target.textDescription = null;
        target.shareLinkGeneric = null;
        target.shareLinkFacebook = null;
        target.shareLinkTwitter = null;
        target.linkUsagesPlus = null;
        target.linkUsagesMinus = null;
        target.linkUsagesLimit = null;
        target.linkUsagesLayout = null;

        // Removing the listeners means the views no longer reach the activity through their click
        // callbacks.
        view7f0f0111.setOnClickListener(null);
        view7f0f0111 = null;
        view7f0f010d.setOnClickListener(null);
        view7f0f010d = null;
        view7f0f010e.setOnClickListener(null);
        view7f0f010e = null;
        view7f0f0106.setOnClickListener(null);
        view7f0f0106 = null;
        view7f0f0107.setOnClickListener(null);
        view7f0f0107 = null;
    }
}
