/*
 * After a sign-up, and with TestBackend hosting ContactService and RealmService for binding,
 * building TabActivity must give four tabs, a connected contacts service and a RealmService that
 * reports itself running.
 */
package de.norrebex.joinr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.services.ContactService;
import de.norrebex.joinr.services.RealmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The main screen shows its four tabs and starts the services the rest of the app waits for. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TabActivityTest {

    @Test
    public void showsFourTabsAndBindsServices() throws Exception {
        TestBackend.signUp("Tab Rider");
        TestBackend.hostBoundServices(ContactService.class, RealmService.class);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Binding ends asynchronously, so the test waits for the connection to hold a service
        // before asserting.
        TestBackend.await(() -> tabs.CONTACTS_SERVICE_CONNECTION.getService() != null);

        assertEquals(4, ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabCount());
        assertNotNull(tabs.CONTACTS_SERVICE_CONNECTION.getService());
        assertTrue(RealmService.isRunning());
    }
}
