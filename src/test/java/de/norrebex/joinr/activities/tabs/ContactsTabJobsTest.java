/*
 * Drives the contacts tab of TabActivity under Robolectric against the test backend. Each test
 * signs up accounts, fills the static PhoneBook rows, registers the provider under the contacts
 * authority, builds the activity and moves the pager to page 1. It then runs settle before reading
 * the RecyclerView through names and position, which count only bound rows that carry a name view.
 * PhoneBook.contacts and ContactService's cached address-book result are static and outlive a
 * single test, so each test resets them before the activity is built. The last signUp call keeps
 * the session, so the list is the one that account sees.
 */
package de.norrebex.joinr.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.TestViews;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.services.ContactService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts tab of the main screen: the phone book, read with permission, matched with the server;
 * a tap opens the profile, a long press adds or removes a favourite, the search filters.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTabJobsTest {

    /**
     * The sandbox's application is used for intents, for permission grants and for reading the
     * next started activity off its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneBookContactsMatchedWithServerAndFavouredFirst() throws Exception {
        // The e-mails returned for Ann and Bob go into the phone book, so the server can match
        // those rows to real accounts.
        String ann = TestBackend.signUp("Ann Friend");
        String bob = TestBackend.signUp("Bob Friend");
        // Signing up last makes this account the session's user, and it is not itself a phone-book
        // row.
        TestBackend.signUp("Contacts Owner");
        PhoneBook.contacts.clear();
        PhoneBook.contacts.add(new String[]{"1", "Ann from the book", ann});
        PhoneBook.contacts.add(new String[]{"2", "Bob from the book", bob});
        // No account has Carl's e-mail, so the two-name assertion below shows that unmatched rows
        // are left out.
        PhoneBook.contacts.add(new String[]{"3", "Carl not on joinr", "carl@example.org"});
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Both permissions are granted before the activity exists, so the tab can read the phone
        // book without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ((ViewPager) tab.findViewById(R.id.tab_pager)).setCurrentItem(1);
        // Switching the page starts the phone-book read and the server match, and settle lets both
        // finish.
        settle();
        RecyclerView list = tab.findViewById(R.id.contacts_recycler_view);
        // The rows show the server's display names, not the phone book's names.
        assertEquals("[Ann Friend, Bob Friend]", names(list).toString());

        // long press Bob: add to favourites, he moves first; again: removed, back in order
        longPressAndConfirm(list, "Bob Friend");
        // The favourite change runs off the main thread, so the test waits until Bob reaches index
        // 0.
        TestViews.awaitWithClock(() -> names(list).indexOf("Bob Friend") == 0);
        assertEquals("Bob Friend", names(list).get(0));
        // A second long press and confirm on the same row undoes the favourite, and the list
        // should go back to its first order.
        longPressAndConfirm(list, "Bob Friend");
        TestViews.awaitWithClock(() -> "[Ann Friend, Bob Friend]".equals(names(list).toString()));
        assertEquals("[Ann Friend, Bob Friend]", names(list).toString());

        // the main screen's search item filters, then a tap opens the profile
        MenuItem search = ((Toolbar) tab.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue("search shown on the contacts tab", search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ann", false);
        // setQuery is called with submit false, so the list must filter as the text changes;
        // settle lets the filter run.
        settle();
        assertEquals("[Ann Friend]", names(list).toString());
        // The row's adapter position can differ from its index in names, so position converts it
        // before the click.
        list.findViewHolderForAdapterPosition(position(list, "Ann Friend")).itemView.performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The tapped user must already be in UserCache when the profile screen starts.
        assertEquals("Ann Friend", UserCache.getInstance().getUser().getDisplayname());
    }

    @Test
    public void selectingTheTabAsksForContactsAndGrantingListsThem() throws Exception {
        String dora = TestBackend.signUp("Dora Friend");
        TestBackend.signUp("Contacts Asker");
        PhoneBook.contacts.clear();
        PhoneBook.contacts.add(new String[]{"1", "Dora from the book", dora});
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // This makes ContactService bindable, so its phone-book watcher can register in this test.
        TestBackend.hostBoundServices(ContactService.class);
        ContactService.Cache.setAddressBookResult(null); // as in a fresh process: the phone book not read yet

        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ((ViewPager) tab.findViewById(R.id.tab_pager)).setCurrentItem(1);
        settle();
        // Two more seconds of virtual main-looper time let any delayed main-thread step run before
        // the request is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This is null when the activity asked for no permission, which the next assertion
        // reports.
        ShadowActivity.PermissionsRequest asked = shadowOf(tab).getLastRequestedPermission();
        assertNotNull("contacts permission asked", asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));

        // The shadow application records the grant first, so later permission checks pass; the
        // result is then handed to the activity by hand, because no system dialog answers it.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        settle();
        assertEquals("[Dora Friend]", names(tab.findViewById(R.id.contacts_recycler_view)).toString());
        // A content observer on Contacts.CONTENT_URI is what shows that ContactService registered
        // for phone-book changes.
        assertFalse("ContactService watches the phone book",
                shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    }

    @Test
    public void contactsTabWithoutContactsSaysSo() throws Exception {
        TestBackend.signUp("Contactless");
        ContactService.Cache.setAddressBookResult(null); // a phone book that another test read stays in this static
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ((ViewPager) tab.findViewById(R.id.tab_pager)).setCurrentItem(1);
        settle();
        // With no contacts the tab shows this text view instead of the list.
        TextView empty = tab.findViewById(R.id.contacts_txt_no_contacts);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No contacts yet.", empty.getText().toString());
    }

    /**
     * A long press opens the confirm dialog, and the positive button accepts it. The settle after
     * the long press makes sure the dialog exists before getLatestDialog reads the newest one. The
     * settle after the click lets the change reach the list.
     */
    private static void longPressAndConfirm(RecyclerView list, String name) throws Exception {
        list.findViewHolderForAdapterPosition(position(list, name)).itemView.performLongClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Only rows that are bound and have the name view are counted. Unbound positions and rows
     * without a name are skipped, so an index here need not equal the adapter position.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder != null ? holder.itemView.findViewById(R.id.contacts_item_name) : null;
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Walks the adapter positions, counting the same rows names counts. n starts at -1 and is
     * raised before the compare, so the i-th counted row returns its position. For example, with
     * rows [no-name row, Ann, Bob] and name Bob, i is 1: p=0 is skipped, p=1 makes n 0, and p=2
     * makes n 1 and returns 2. An unknown name gives i = -1, which no n reaches, so the
     * AssertionError is thrown.
     */
    private static int position(RecyclerView list, String name) {
        int i = names(list).indexOf(name);
        for (int p = 0, n = -1; p < list.getAdapter().getItemCount(); p++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (holder != null && holder.itemView.findViewById(R.id.contacts_item_name) != null && ++n == i) return p;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Each of the 80 rounds gives 20 ms of virtual main-looper time and 20 ms of real sleep, so
     * main-thread tasks and background threads both move on, for about 1.6 s in all.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A phone book: rows of id, display name, e-mail, answered for the contacts, e-mail and phone URIs. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry holds {id, display name, e-mail}. The list is static, so a test can fill it
         * before Robolectric creates the provider instance.
         */
        static final List<String[]> contacts = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Matching on the path picks which kind of table is being asked for.
            boolean emails = uri.getPath().contains("emails");
            boolean phones = uri.getPath().contains("phones");
            // Without a projection these default columns are served.
            String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "data1", "data2", "contact_id"};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Phone queries return an empty cursor that still has its columns, so no contact has a
            // number.
            if (phones) return cursor;
            for (String[] c : contacts) {
                // Only the first selection argument is compared, against the id, and the selection
                // string is ignored. For example, args {"2"} return only Bob's row.
                if (selectionArgs != null && !selectionArgs[0].equals(c[0])) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        // _id and contact_id both carry the entry's id, so the contact and e-mail
                        // rows join on it.
                        case "_id": case "contact_id": row[i] = c[0]; break;
                        case "display_name": row[i] = c[1]; break;
                        // The e-mail is filled in only on e-mail URIs and is null on the contacts
                        // URI.
                        case "data1": row[i] = emails ? c[2] : null; break;
                        // Every row gets 1 in data2.
                        case "data2": row[i] = 1; break;
                        // Any other requested column is null.
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * All writes are no-ops that return null or 0; the tab only reads.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
