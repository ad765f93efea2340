/*
 * Shows a named tutorial once. shouldTrigger checks the seen flag kept by Tutorials. The Runnable
 * form of onTrigger posts the Runnable to the UI thread only when the tutorial is unseen. The
 * Trigger form loads the stored RealmTutorial pages and passes them, never null but possibly
 * empty, to the Trigger. It marks the tutorial seen only when the Trigger returns true.
 * handleTrigger supplies a Trigger that shows the pages in a dialog and reports the outcome
 * through optional Runnables.
 */
package de.norrebex.joinr.tutorials;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.dialogs.tutorials.AppTutorial;
import de.norrebex.joinr.realm.tutorials.RealmTutorial;
import de.norrebex.joinr.services.RealmService;

import java.util.ArrayList;
import java.util.List;

public class TutorialTrigger {

    /**
     * Returning true marks the tutorial as seen; returning false lets it trigger again later.
     */
    public interface Trigger {
        boolean onShouldShowTutorial(String tutorial, List<TutorialItem> pages);
    }

    public static void handleTrigger(Context context, String tutorial) {
        handleTrigger(context, tutorial, null, null);
    }

    public static void handleTrigger(final Context context, final String tutorial, @Nullable final Runnable success, @Nullable final Runnable error) {
        onTrigger(context, tutorial, new Trigger() {
            @Override
            public boolean onShouldShowTutorial(String tutorial, List<TutorialItem> pages) {
                try {
                    // Null or empty pages, and any exception while showing the dialog, fall
                    // through to the error path and return false, so the tutorial stays unseen.
                    if (pages != null && pages.size() > 0) {
                        // show dialog with slides
                        AppTutorial.showDialog(context, pages);
                        // run success
                        if (success != null) {
                            AsyncTaskManager.getInstance().runOnUiThread(success);
                        }
                        return true;
                    }
                } catch (Exception e) {
                }
                // run error
                if (error != null) {
                    AsyncTaskManager.getInstance().runOnUiThread(error);
                }
                return false;
            }
        });
    }

    public static void onTrigger(final Context context, final String tutorial, final Trigger trigger) {
        onTrigger(context, tutorial, new Runnable() {
            public void run() {
                RealmTutorial.get(tutorial, new RealmService.OnGetRealmObjectListener<RealmTutorial>() {
                    @Override
                    public void onGetRealmObject(RealmTutorial realmObject) {
                        // A missing or invalid record, or a read that throws, leaves pages null;
                        // it then becomes an empty list.
                        List<TutorialItem> pages = null;
                        try {
                            if (realmObject != null && realmObject.isValid()) {
                                pages = realmObject.getTutorial();
                            }
                        } catch (Exception e) {
                        }

                        if (pages == null) {
                            pages = new ArrayList<>();
                        }

                        // With a null trigger nothing is marked seen.
                        if (trigger != null && trigger.onShouldShowTutorial(tutorial, pages)) {
                            Tutorials.setHasSeenTutorial(context, tutorial);
                        }
                    }
                });
            }
        });
    }

    public static void onTrigger(final Context context, final String tutorial, final Runnable onTrigger) {
        // The seen flag is checked once, when called. A null Runnable does nothing even for an
        // unseen tutorial.
        if (shouldTrigger(context, tutorial) && onTrigger != null) {
            AsyncTaskManager.getInstance().runOnUiThread(onTrigger);
        }
    }

    public static boolean shouldTrigger(Context context, String tutorial) {
        return !Tutorials.hasSeenTutorial(context, tutorial);
    }
}
