/*
 * Keeps the profile picture Uri in memory for the life of the process, with no persistence.
 * getInstance returns a lazily created shared instance. The constructor is public, though, so
 * separately created instances hold their own Uri. setProfilePicture returns this, so calls can be
 * chained.
 */
package de.norrebex.joinr.caches;

import android.net.Uri;

public class ProfileCache {

    private static ProfileCache msInstance;

    private Uri profilePicture = null;

    // ----------------------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------------------
    public ProfileCache() {
    }


    // ----------------------------------------------------------------------------------------------------
    // Singleton implementation
    // ----------------------------------------------------------------------------------------------------
    public static ProfileCache getInstance() {
        // Not synchronized; two threads making the first call together could each create an
        // instance.
        if (msInstance == null) {
            msInstance = new ProfileCache();
        }
        return msInstance;
    }


    // ----------------------------------------------------------------------------------------------------
    // Public getter/setter
    // ----------------------------------------------------------------------------------------------------
    public Uri getProfilePicture() {
        return profilePicture;
    }

    public ProfileCache setProfilePicture(Uri profilePicture) {
        this.profilePicture = profilePicture;
        return this;
    }

}
