/*
 * Supplies a ViewPager with four fixed tab fragments and builds the custom views shown in the tab
 * strip for them. The fragments are created once, when the adapter is built, so getItem returns
 * the same instance for a position every time. getCustomView inflates a tab layout and hands it to
 * updateCustomView, which sets the icon, its tint and the badge; callers can run updateCustomView
 * again on the same view when selection or counts change. The typed getters unwrap the stub
 * fragments to reach the real tabs and return null whenever that fails.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.tabs.ContactsTab;
import de.norrebex.joinr.activities.tabs.GroupsTab;
import de.norrebex.joinr.activities.tabs.HomeTileTab;
import de.norrebex.joinr.activities.tabs.SettingsTab;
import de.norrebex.joinr.activities.tabs.stub.ContactsTabStub;
import de.norrebex.joinr.activities.tabs.stub.GroupsTabStub;
import de.norrebex.joinr.activities.tabs.stub.HomeTabStub;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.application.themes.JoinrThemeManager;

/**
 * Pager adapter for the main tabs. Position is the index into mTabs, and the title and icon
 * switches use the same order: home, contacts, groups, settings.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Compile-time switch read by getCustomView: false picks the icon-only tab layout, true the
     * text layout.
     */
    public static final boolean TABS_SHOW_TEXT = false;

    private Context mContext;

    /**
     * Home, contacts and groups sit behind stub fragments that the getters below unwrap with
     * getTab, while the settings tab is stored directly, so only index 3 can be cast straight to
     * its tab class.
     */
    private Fragment[] mTabs = new Fragment[] {
            new HomeTabStub(),
            new ContactsTabStub(),
            new GroupsTabStub(),
            SettingsTab.newInstance(3)
    };

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // There is no bounds check, so a position outside 0..3 throws
        // ArrayIndexOutOfBoundsException; the pager only asks for positions below getCount.
        return mTabs[position];
    }

    @Override
    public int getCount() {
        return mTabs.length;
    }

    /**
     * Returns null for any position outside 0..3, and getTabItemText passes that null straight to
     * setText.
     */
    public @Nullable String getCustomTitle(int position) {
        switch (position) {
            case 0:
                return JoinrApp.getAppString(R.string.tabs_home);
            case 1:
                return JoinrApp.getAppString(R.string.tabs_contacts);
            case 2:
                return JoinrApp.getAppString(R.string.tabs_groups);
            case 3:
                return JoinrApp.getAppString(R.string.tabs_settings);
            default:
                return null;
        }
    }

    /**
     * isActive only chooses between the filled and outline drawable; the color that is finally
     * shown comes from the tint that updateCustomView applies afterwards.
     */
    public @Nullable Drawable getCustomIcon(int position, boolean isActive) {
        switch (position) {
            case 0:
                return ContextCompat.getDrawable(mContext, isActive ? R.drawable.menu_home_filled : R.drawable.menu_home);
            case 1:
                return ContextCompat.getDrawable(mContext, isActive ? R.drawable.menu_contacts_filled : R.drawable.menu_contacts);
            case 2:
                return ContextCompat.getDrawable(mContext, isActive ? R.drawable.menu_groups_filled : R.drawable.menu_groups);
            case 3:
                return ContextCompat.getDrawable(mContext, isActive ? R.drawable.menu_settings_filled : R.drawable.menu_settings);
            default:
                return null;
        }
    }

    /**
     * Returns a fixed blue variant for each position with no theme tint applied; null outside
     * 0..3.
     */
    public @Nullable Drawable getCustomIconActive(int position) {
        switch (position) {
            case 0:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_action_homeicon_blue);
            case 1:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_action_kontakteicon_blue);
            case 2:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_action_gruppeicon_blue);
            case 3:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_action_einstellungenicon_blue);
            default:
                return null;
        }
    }

    /**
     * The color depends only on the theme and the active flag, not on the position: JOINR_V1 gives
     * blue when active and dark grey otherwise, and every other theme gives red and white.
     */
    public int getCustomIconColor(boolean isActive) {
        switch (JoinrThemeManager.getInstance().getCurrentTheme()) {
            case JOINR_V1:
                return ContextCompat.getColor(mContext, isActive ? R.color.blue : R.color.dark_grey);
            default:
                return ContextCompat.getColor(mContext, isActive ? R.color.red : R.color.white);
        }
    }

    public @Nullable View getCustomView(int position, boolean isActive) {
        return SectionsPagerAdapter.TABS_SHOW_TEXT
                ? getTabItemText(position, isActive)
                : getTabItemIcon(position, isActive);
    }

    /**
     * Badge example: count -1 always shows the badge with empty text, count 3 on an inactive tab
     * shows it with "3", count 3 on the active tab hides it while still setting the text, and
     * count 0 hides it.
     */
    public @NonNull View updateCustomView(@NonNull View view, int position, boolean isActive, int count) {

        /******************
         * ICON
         ******************/
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageDrawable(getCustomIcon(position, isActive));

        int tabIconColor = getCustomIconColor(isActive);
        // SRC_IN keeps the drawable's alpha shape but replaces its pixels with the tint, so the
        // drawable's own colors never show.
        imageView.setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

        imageView.setSelected(isActive);

        /******************
         * BADGE
         ******************/
        View vBadge = view.findViewById(R.id.badge);
        vBadge.setVisibility(count == -1 || (count > 0 && !isActive) ? View.VISIBLE : View.GONE);

        TextView vBadgeText = view.findViewById(R.id.badge_text);
        vBadgeText.setText(count > 0 ? (count + "") : "");

        return view;
    }

    private View getTabItemText(int position, boolean isActive) {
        // Inflating with a null root means the layout params of the XML root are not applied until
        // the view is added to a parent.
        View tab = LayoutInflater.from(mContext).inflate(R.layout.tab_item_tab_activity, null);
        TextView tv = tab.findViewById(R.id.text);

        String title = getCustomTitle(position);
        tv.setText(title != null ? title.trim().toUpperCase() : null);

        return updateCustomView(tv, position, isActive, 0);
    }

    private View getTabItemIcon(int position, boolean isActive) {
        // A count of 0 starts the badge hidden; callers pass real counts through updateCustomView
        // later.
        View tab = LayoutInflater.from(mContext).inflate(R.layout.tab_item_tab_activity_icon, null);

        return updateCustomView(tab, position, isActive, 0);
    }

    @Nullable
    public SettingsTab getSettingsTab() {
        try {
            // The length check and the catch together make a short array or a different fragment
            // type at index 3 return null instead of throwing.
            return mTabs != null && mTabs.length > 3 ? (SettingsTab) mTabs[3] : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public GroupsTab getGroupsTab() {
        try {
            // Any exception from the cast or from getTab yields null, so callers must handle a
            // missing tab.
            return ((GroupsTabStub) mTabs[2]).getTab();
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public ContactsTab getContactsTab() {
        try {
            return ((ContactsTabStub) mTabs[1]).getTab();
        } catch (Exception e) {
            return null;
        }
    }

    public HomeTileTab getHomeTab() {
        try {
            return ((HomeTabStub) mTabs[0]).getTab();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No titles are given to the pager itself; the labels exist only in the custom tab views
        // built above.
        return null;
    }

}
