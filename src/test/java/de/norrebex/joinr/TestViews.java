package de.norrebex.joinr;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norrebex.joinr.api.TestBackend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: taps, waits and looks for views on the screens that the tests drive. */
public final class TestViews {

    private TestViews() {
    }

    /** Taps as a user does: the screen has drawn what was pending, and the tap's work runs. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits while the clock runs on, for work that is posted with a delay (Picasso hands its results over so). */
    public static void awaitWithClock(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The first view under the activity's window with one of the tags, once it is there. */
    public static View awaitTag(Activity activity, String... tags) throws InterruptedException {
        View[] found = new View[1];
        TestBackend.await(() -> {
            for (String tag : tags) if ((found[0] = activity.getWindow().getDecorView().findViewWithTag(tag)) != null) return true;
            return false;
        });
        assertNotNull(String.join(",", tags), found[0]);
        return found[0];
    }

    /** Whether a text view under v holds the text. */
    public static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The first view of the type under v, v included. */
    public static <T extends View> T firstOf(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the app's default dialog on screen, or null. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(R.id.dialog_default_message);
        return message == null ? null : message.getText().toString();
    }
}
