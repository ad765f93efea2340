package de.norrebex.joinr.callbacks;

import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class for everything that affects the user.
 */
public class CurrentUserChangedCallback {


    private static CurrentUserChangedCallback msInstance;


    /**
     * Variables
     */
    private List<CurrentUserChangedListener> mListeners = new ArrayList<>();


    /**
     * Construct
     */
    private CurrentUserChangedCallback() {
    }


    public static CurrentUserChangedCallback getInstance() {
        if (msInstance == null) {
            msInstance = new CurrentUserChangedCallback();
        }
        return msInstance;
    }


    /**
     * Registers a new listener to the callback.
     * @param listener the new listener
     */
    public void register(CurrentUserChangedListener listener) {
        mListeners.add(listener);
    }


    /**
     * Unregister a given listener, so no new events will be fired.
     * @param listener the listener to remove
     */
    public void unregisterCallback(CurrentUserChangedListener listener) {
        // Removes one entry, so a listener registered twice stays registered once.
        mListeners.remove(listener);
    }


    /**
     * Call this method if the current user changed or got updated.
     *
     * @param user the user which currently logged in
     */
    public void fireOnChange(final User user) {
        // Stored before posting, so the session already holds the new user when this method
        // returns and when listeners run.
        SessionCompat.setCurrentUser(user);

        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken on the UI thread when the task runs, so listeners may
                // unregister during onChange.
                List<CurrentUserChangedListener> listener = new ArrayList<>(mListeners);
                for (CurrentUserChangedListener l : listener) {
                    try {
                        // Exceptions are swallowed so every listener still gets the change.
                        l.onChange(user);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * This class is the listener for the {@link CurrentUserChangedCallback} and is notified
     * each time the current user changed or was altered.
     */
    public interface CurrentUserChangedListener {


        /**
         * Called when something changed to the current user.
         * @param user the current user that is logged in at the moment
         */
        void onChange(User user);
    }
}
