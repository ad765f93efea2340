/*
 * A local gallery image tied to its upload request, built from a server GalleryImage's JSON plus
 * the local Uri.
 */
package de.norrebex.joinr.api.models;

import android.net.Uri;
import android.support.annotation.NonNull;

public class UploadedLocalGalleryImage extends LocalGalleryImage {

	public UploadedLocalGalleryImage(@NonNull GalleryImage galleryImage, @NonNull Uri uri, @NonNull ImageUploadRequest imageUploadRequest) {
		super(galleryImage.toJSONObject(), uri, imageUploadRequest);
	}

	/**
	 * Any exception while asking the request yields false.
	 */
	public boolean isPreview() {
		try {
			return getImageUploadRequest().shouldBecomePreview();
		} catch (Exception e) {
			return false;
		}
	}
}
