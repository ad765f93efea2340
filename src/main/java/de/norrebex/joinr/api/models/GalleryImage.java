/*
 * Gallery image model built on ApiModelBase. It adds a base resource URL, the uploader, the
 * original dimensions and the list of size names the image is offered in. createFromImageLink
 * builds an instance locally by assembling the same JSON keys the constructor reads, and
 * toJSONObject writes all fields back. getFullResourceURL produces a concrete image URL by
 * appending a size name and ".jpg" to the base URL.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryImage extends ApiModelBase {

    private String resourceURL;
    private String uploader;
    private int originalWidth;
    private int originalHeight;
    /**
     * Size names such as "512x" or "raw", stored without the ".jpg" suffix, which is the form
     * getFullResourceURL compares against.
     */
    private List<String> resourceSizes;

    public GalleryImage(@NonNull final JSONObject dataObject) {

        super(dataObject);

        // resource_url and resource_sizes are read with throwing calls, and any exception clears
        // valid. resourceSizes is then null if the failure came before the list was created, or
        // empty or partly filled if it came later.
        try {

            this.resourceURL    = API.getJSONString(dataObject, "resource_url");
            this.uploader       = API.getJSONStringSafe(dataObject, "uploader");

            final JSONObject orginalSizeObject  = API.getJSONObjectSafe(dataObject, "original_size");
            this.originalWidth  = API.getJSONIntegerSafe(orginalSizeObject, "width");
            this.originalHeight = API.getJSONIntegerSafe(orginalSizeObject, "height");

            this.resourceSizes = new ArrayList<>();

            final JSONArray resourceSizeStringsArray = dataObject.getJSONArray("resource_sizes");
            for(int i = 0; i < resourceSizeStringsArray.length(); i++) {
                resourceSizes.add(API.getJSONString(resourceSizeStringsArray, i));
            }

        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Both timestamps are set to the current time and _id to the empty string, so the base
     * constructor finds all three keys; resource_sizes holds origin followed by "raw". For
     * example, origin "512x" gives sizes ["512x", "raw"], so getFullResourceURL(null) appends
     * "512x.jpg".
     */
    public static GalleryImage createFromImageLink(@NonNull final String imageURL, @NonNull final String origin) {

        final JSONObject galleryDataObject = new JSONObject();

        try {
            galleryDataObject.put("updated_at", DateUtils.getUTCTimeString(new Date()));
            galleryDataObject.put("created_at", DateUtils.getUTCTimeString(new Date()));
            galleryDataObject.put("_id", "");
            galleryDataObject.put("resource_url", imageURL);

            JSONArray sizesArray = new JSONArray();
            sizesArray.put(origin);
            sizesArray.put("raw");

            galleryDataObject.put("resource_sizes", sizesArray);

        } catch (Exception ignored) {

        }

        GalleryImage galleryImage = new GalleryImage(galleryDataObject);

        return galleryImage;
    }

    @NonNull
    @Override
    public JSONObject toJSONObject() {

        final JSONObject jsonObject = super.toJSONObject();

        try {
            jsonObject.put("resource_url", resourceURL);
            jsonObject.put("uploader", uploader);
            jsonObject.put("original_size",
                    new JSONObject()
                            .put("height", originalHeight)
                            .put("width", originalWidth));

            final JSONArray resourceSizesArray = new JSONArray();

            if(resourceSizes != null) {
                for (final String size : resourceSizes) {
                    resourceSizesArray.put(size);
                }
            }

            jsonObject.put("resource_sizes", resourceSizesArray);
        } catch (Exception ignored) {
        }

        return jsonObject;
    }

    public String getResourceURL() {
        return resourceURL;
    }

    public String getUploader() {
        return uploader;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public List<String> getResourceSizes() {
        return resourceSizes;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final GalleryImage that = (GalleryImage) o;

        if (!_id.equals(that._id)) return false;
        if (!updated_at.equals(that.updated_at)) return false;
        return created_at.equals(that.created_at);

    }

    @SuppressWarnings("unused")
    @Nullable
    public String getFullResourceURL(@Nullable final String preferredSize) {

        if(resourceSizes == null) {
            return null;
        }

        // The size name is appended straight onto resourceURL with no separator added.
        String urlString = resourceURL;

        // use the preferred size if available, otherwise fall back to the largest available size
        if(!TextUtils.isEmpty(preferredSize) &&
                resourceSizes.contains(preferredSize.replace(".jpg", ""))) {

            // preferredSize was matched with ".jpg" removed, so the suffix is added only if the
            // caller left it off. Both "256x" and "256x.jpg" give resourceURL + "256x.jpg".
            if(preferredSize.endsWith(".jpg")) {
                urlString += preferredSize;
            } else {
                urlString += preferredSize + ".jpg";
            }
        } else if(resourceSizes.contains("512x")) {
            urlString += "512x" + ".jpg";
        } else if(resourceSizes.contains("256x")) {
            urlString += "256x" + ".jpg";
        } else if(resourceSizes.contains("128x")) {
            urlString += "128x" + ".jpg";
        } else if(resourceSizes.contains("64x")) {
            urlString += "64x" + ".jpg";
        } else if(resourceSizes.contains("raw")) {
            urlString += "raw" + ".jpg";
        } else {
            Logr.e("GALLERY_IMAGE", "gallery image does not contain any resource sizes");
            return null;
        }

        return urlString;
    }
}
