/*
 * Stand-in for Twitter Kit's TweetComposer (Fabric-era Twitter Kit 2.x, not served): the Builder's
 * show() opens a plain ACTION_SEND share intent with the text, which any installed Twitter app or
 * other sharer can take. An image is attached (EXTRA_STREAM) only when it is a local content: or
 * file: Uri; a web address cannot be streamed, so the text goes alone, as with no image.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {

        private final Context mContext;
        private String mText;
        private Uri mImageUri;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder image(Uri imageUri) {
            mImageUri = imageUri;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, mText != null ? mText : "");
            if (mImageUri != null && (ContentResolver.SCHEME_CONTENT.equals(mImageUri.getScheme())
                    || ContentResolver.SCHEME_FILE.equals(mImageUri.getScheme()))) {
                intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                intent.setType("image/*");
            } else {
                intent.setType("text/plain");
            }
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }
    }
}
