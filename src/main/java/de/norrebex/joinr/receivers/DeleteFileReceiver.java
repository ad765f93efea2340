/*
 * Handles an ACTION_DELETE broadcast that carries a content uri. It deletes the file through the
 * ContentResolver, broadcasts a media-scanner request for the same uri, and cancels the
 * QR-code-saved notification. Any exception in these steps is logged and ends the handling.
 */
package de.norrebex.joinr.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.utils.Logr;

public class DeleteFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && Intent.ACTION_DELETE.equals(intent.getAction())) {

            Uri uri = intent.getData();
            if ( uri != null) {

                try {

                    // The uri is the FileProvider's content uri, which deletes the file it names.
                    boolean success = context.getContentResolver().delete(uri, null, null) > 0;
                    // success is true when the provider reports at least one row removed.
                    Logr.e("BROADCAST_DELETE_BR", "deleted file " + uri.toString() + " " + success);

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                    JNotificationManager.cancelNotificationQRCodeSaved(context);

                } catch (Exception e) {
                    Logr.e("BROADCAST_DELETE_BR", "failed to delete file: " + e.getLocalizedMessage());
                }

            }

        }

    }

}
