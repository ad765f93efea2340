/*
 * Opens the group tutorial dialogs for loyalty points, Instagram and charity, each with the intent
 * the group overview's tile starts, against TestBackend. open waits for each dialog's progress
 * view to go away before the test reads its buttons and hints. The Instagram and card flows
 * involve follow-up dialogs. Those are reached through ShadowDialog.getLatestDialog and clicked by
 * visible text through find. The test reopens a dialog to check that a linked name or a removed
 * card is stored by the server.
 */
package de.norrebex.joinr.dialogs.tutorials;

import static de.norrebex.joinr.TestViews.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.stripe.android.view.CardInputWidget;

import de.norrebex.joinr.R;
import de.norrebex.joinr.dialogs.tutorials.parent.GroupTutorialDialog;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.CharityAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.CharityCreditCard;
import de.norrebex.joinr.api.models.Group;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;


/**
 * The group's loyalty tiles: the points tutorial, linking an Instagram name, and charity with Stripe's card widget,
 * the card on file and the spent amount; saving a card and paying end unpaid, and the dialog says so.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoyaltyDialogsJobsTest {

    /**
     * This is the shadowed application, used to build intents and to read localized button texts
     * such as the verify and yes labels.
     */
    private Application app;
    private Group group;

    /**
     * Each test signs up a new user and creates a new group. Every test therefore starts with no
     * Instagram link and no card on file, which the Add credit card checks rely on.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signUp("Point Collector");
        group = TestBackend.createGroup("Charity ride");
    }

    @Test
    public void pointsTileShowsTheLoyaltyTutorial() throws Exception {
        Activity dialog = open(LoyaltyTutorialDialog.class);
        // The loyalty tutorial must have exactly one page, and its placeholder must be hidden once
        // the page is loaded.
        assertEquals(1, ((ViewPager) dialog.findViewById(R.id.dialog_tutorial_viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_tutorial_placeholder).getVisibility());
    }

    @Test
    public void instagramNameIsLinked() throws Exception {
        Activity dialog = open(InstagramTutorialDialog.class);
        assertEquals("Link account", ((TextView) dialog.findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
        assertEquals(1, ((ViewPager) dialog.findViewById(R.id.dialog_tutorial_viewpager)).getAdapter().getCount());

        // The top button must reveal the text input for the Instagram name before the extra button
        // can submit it.
        dialog.findViewById(R.id.dialog_tutorial_button_top).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_tutorial_extra_text_input).getVisibility());
        // Submitting with the field still empty must raise an error dialog rather than a server
        // call; the test dismisses it so the next getLatestDialog does not find it again.
        dialog.findViewById(R.id.dialog_tutorial_button_extra).performClick();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please enter your Instagram user name."));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) dialog.findViewById(R.id.dialog_tutorial_extra_text_input_edit)).setText(" @trip.fan ");
        // The name is typed with surrounding spaces and an @ sign; only the server's reply tells
        // whether it is accepted.
        dialog.findViewById(R.id.dialog_tutorial_button_extra).performClick();
        // The input hides only when linking succeeds, so this wait ends only on success.
        TestBackend.await(() -> dialog.findViewById(R.id.dialog_tutorial_extra_text_input).getVisibility() == View.GONE);
        assertEquals("Account linked", ((TextView) dialog.findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
        // the link is kept by the server
        assertEquals("Account linked", ((TextView) open(InstagramTutorialDialog.class).findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
    }

    @Test
    public void cardWidgetRefusesAnIncompleteCardAndNothingIsSaved() throws Exception {
        Activity dialog = open(CharityTutorialDialog.class);
        // The hint is set only when the charity data has arrived, so the test waits for it before
        // reading it.
        TestBackend.await(() -> ((EditText) dialog.findViewById(R.id.dialog_tutorial_extra_text_input_edit)).getHint() != null);
        // A new user has donated nothing and has nothing to donate, so both amounts read 0.00.
        assertEquals("Donated 0.00 of 0.00", ((EditText) dialog.findViewById(R.id.dialog_tutorial_extra_text_input_edit)).getHint().toString());
        assertEquals("Add credit card", ((TextView) dialog.findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
        // With no card on file, the pay button stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_tutorial_button_extra).getVisibility());

        // The top button opens the card entry dialog, which holds Stripe's CardInputWidget.
        dialog.findViewById(R.id.dialog_tutorial_button_top).performClick();
        Dialog enter = ShadowDialog.getLatestDialog();
        CardInputWidget widget = enter.findViewById(R.id.card_input_widget);
        assertNotNull(widget);
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_card_number)).setText("4242 4242 4242 4241");
        // Only the card number is filled in, and it differs from the widely used 4242 test number
        // in its last digit. The widget must refuse it, and the dialog must show the could-not-add
        // message. The top button still reading Add credit card shows that nothing was saved.
        click(enter, app.getString(R.string.dialog_verify));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The credit card could not be added."));
        assertEquals("Add credit card", ((TextView) dialog.findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
    }

    @Test
    public void cardOnFileIsShownThePaymentIsDeclinedAndTheCardRemoved() throws Exception {
        // a card saved earlier (the server keeps the token's card)
        AtomicReference<Object> saved = new AtomicReference<>();
        // A card is stored on the server through the API before any dialog opens, so the dialog
        // finds it on load.
        CharityAPI.updateMyCreditCard("tok_saved_4242", new API.CreditCardListener() {
            @Override
            public void onSuccess(CharityCreditCard card) {
                saved.set(card);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int statusCode) {
                // A failure also fills the reference, so the wait below ends either way; the
                // Remove credit card assertion then tells the two apart.
                saved.set(errorType);
            }
        });
        TestBackend.await(() -> saved.get() != null);

        Activity dialog = open(CharityTutorialDialog.class);
        // With a card on file, the top button offers removal and the pay button becomes visible.
        assertEquals("Remove credit card", ((TextView) dialog.findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_tutorial_button_extra).getVisibility());

        ((EditText) dialog.findViewById(R.id.dialog_tutorial_extra_text_input_edit)).setText("5");
        // The field reformats the typed 5 as a currency amount, 5,00$.
        assertEquals("5,00$", ((EditText) dialog.findViewById(R.id.dialog_tutorial_extra_text_input_edit)).getText().toString());
        dialog.findViewById(R.id.dialog_tutorial_button_extra).performClick();
        // The server declines the payment; the test waits for the dialog that says so to appear.
        TestBackend.await(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The payment was declined."));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The payment was declined."));
        ShadowDialog.getLatestDialog().dismiss();

        // Removing the card asks for confirmation, answered with the localized yes button.
        dialog.findViewById(R.id.dialog_tutorial_button_top).performClick();
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_yes));
        TestBackend.await(() -> "Add credit card".equals(((TextView) dialog.findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString()));
        // The dialog is opened anew, so this reads the server's state, not the old dialog's.
        assertEquals("Add credit card", ((TextView) open(CharityTutorialDialog.class).findViewById(R.id.dialog_tutorial_button_top_txt)).getText().toString());
    }

    /** Opens the dialog with the intent that the group overview's tile starts and waits until its tutorial is loaded. */
    private Activity open(Class<? extends GroupTutorialDialog> type) throws Exception {
        // The group id set up earlier goes into the same intent that the group overview's tile
        // starts.
        Intent intent = GroupTutorialDialog.createDialogIntent(app, type, group.getId());
        Activity dialog = Robolectric.buildActivity(type, intent).setup().get();
        // The progress view turning GONE marks the tutorial as loaded; until then the buttons may
        // still show placeholder text.
        TestBackend.await(() -> dialog.findViewById(R.id.dialog_tutorial_progress).getVisibility() == View.GONE);
        return dialog;
    }

    /**
     * Fails with the wanted text as the message when no view in the dialog shows it.
     */
    private static void click(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
    }

    /**
     * Searches depth-first, in child order, and returns the first match. A matching TextView is
     * returned itself if it is clickable or has no View parent. Otherwise its parent is returned,
     * so a label inside a clickable layout yields that layout. The search goes only one level up.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.isClickable() || !(v.getParent() instanceof View) ? v : (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // null means that neither this view nor any view beneath it shows the text.
        return null;
    }
}
