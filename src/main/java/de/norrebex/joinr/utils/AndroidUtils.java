package de.norrebex.joinr.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.JoinrApp;

import java.security.MessageDigest;
import java.util.Formatter;

/**
 * Util Methoden für Android.
 */
public class AndroidUtils {

    /**
     * Ob zur Zeit ein Netzwerk (Internet) verfügbar ist
     *
     * @param context Context der Applikation
     * @return True wenn Netzwerk verfügbar
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    public static void showLongToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongSnackbar(Activity activity, String message)
    {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void showShortSnackbar(Context context, String message)
    {
        if (context instanceof Activity) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
        } else {
            showShortToast(context, message);
        }
    }

    /**
     * Erereugt aus einem gegebenen String den SHA1-Hash.
     *
     * @param str Der String aus dem ein Hash erzeugt werden soll.
     * @return Der erzeugte Hash, oder null im Fehlerfall.
     */
    @Nullable
    public static String getSHA1String(@NonNull String str) {
        Formatter formatter = new Formatter();
        if (!TextUtils.isEmpty(str)) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.reset();
                sha1.update(str.getBytes("UTF-8"));
                byte[] bytes = sha1.digest();
                for (byte b : bytes) {
                    formatter.format("%02x", b);
                }
                String hashedPassword = formatter.toString();
                formatter.close();
                return hashedPassword;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Erereugt aus einem gegebenen String den SHA256-Hash.
     *
     * @param str Der String aus dem ein Hash erzeugt werden soll.
     * @return Der erzeugte Hash, oder null im Fehlerfall.
     */
    @Nullable
    public static String getSHA256String(@NonNull String str) {
        return getSHA256String(str, "com.norrebex.joinr");
    }

    /**
     * Erereugt aus einem gegebenen String den SHA256-Hash.
     *
     * @param str Der String aus dem ein Hash erzeugt werden soll.
     * @param salt Das Salz, das angehängt werden soll
     * @return Der erzeugte Hash, oder null im Fehlerfall.
     */
    @Nullable
    public static String getSHA256String(@NonNull String str, @Nullable String salt) {
        Formatter formatter = new Formatter();
        if (!TextUtils.isEmpty(str)) {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.reset();
                sha256.update((str + (TextUtils.isEmpty(salt) ? "" : salt)).getBytes("UTF-8"));
                byte[] bytes = sha256.digest();
                for (byte b : bytes) {
                    formatter.format("%02x", b);
                }
                String hashedPassword = formatter.toString();
                formatter.close();
                return hashedPassword;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Rechnet dp in pixel um.
     *
     * @param dp Wert in dp
     * @return Gibt ein int in Pixel zurück
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * (JoinrApp.getContext().getResources().getDisplayMetrics().xdpi / 160f));
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Get the application Meta Data from the Application Manifest.
     *
     * @param context Context (e.g. Activity)
     * @return Meta Data contained in the Application Manifest or null if there is none
     */
    public static Bundle getApplicationMetadata(Context context)
    {
        try
        {
            context = context.getApplicationContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
            {
                return bundle;
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
        return null;
    }

    public static boolean isPhone()
    {
        try
        {
            return JoinrApp.getInstance().getResources().getBoolean(R.bool.isPhone);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static boolean isTablet()
    {
        try
        {
            return JoinrApp.getInstance().getResources().getBoolean(R.bool.isTablet);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static String getOSName()
    {
        try
        {
            return JoinrApp.getInstance().getResources().getString(R.string.os);
        }
        catch (Exception e)
        {
            return "android";
        }
    }

    /**
     * Liefert das Display mit welchem die App interagiert.
     *
     * @return Display or null
     */
    public static Display getDefaultDisplay() {
        try {
            WindowManager windowManager = (WindowManager) JoinrApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Liefert die Displaygröße.
     *
     * @return Point with display size value or (-1, -1)
     */
    public static Point getDefaultDisplaySize() {
        Point displaySize = null;
        try {
            displaySize = new Point();
            Display display = getDefaultDisplay();
            if (display != null) {
                display.getSize(displaySize);
            }
        } catch (Exception e) {
            // Do nothing
        }
        return displaySize == null ? new Point(-1, -1) : displaySize;
    }

    /**
     * Erstellt ClipData und Inhalt und fügt diesen mittels ClipboardManager hinzu.
     *
     * @param context Kontext, in welchem der Prozess ausgeführt wird.
     * @param textToCopy String, welcher dem Clipboard als Text hinzugefügt werden soll.
     */
    public static void setPlainTextClipboard(Context context, String textToCopy)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", textToCopy);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

}
