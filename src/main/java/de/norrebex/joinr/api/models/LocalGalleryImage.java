/*
 * Represents a gallery image that exists only on the device while its upload runs, pairing the
 * local image Uri with the ImageUploadRequest that carries it.
 */
package de.norrebex.joinr.api.models;

import android.net.Uri;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public class LocalGalleryImage extends GalleryImage {

    /**
     * Stored as the Uri's string form and parsed again on each getImageUri call, which returns
     * null if parsing throws.
     */
    private String imageUri;

    private ImageUploadRequest imageUploadRequest;

    protected LocalGalleryImage(@NonNull JSONObject jsonObject,
                                @NonNull Uri imageUri,
                                @NonNull ImageUploadRequest imageUploadRequest) {
        super(jsonObject);
        this.imageUri = imageUri.toString();
        this.imageUploadRequest = imageUploadRequest;
    }

    public LocalGalleryImage(@NonNull Uri imageUri,
                             @NonNull ImageUploadRequest imageUploadRequest) {
        // Built from an empty JSONObject, so the id and validity are set by hand afterwards.
        this(new JSONObject(), imageUri, imageUploadRequest);
        // take the id of the upload request and mark the image as valid
        this._id = imageUploadRequest.getId();
        this.valid = true;
    }

    public Uri getImageUri() {
        try {
            return Uri.parse(imageUri);
        } catch (Exception e) {
            return null;
        }
    }

    public ImageUploadRequest getImageUploadRequest() {
        return imageUploadRequest;
    }
}
