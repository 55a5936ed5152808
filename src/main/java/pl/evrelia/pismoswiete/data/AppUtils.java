/*
 * Groups stateless helpers used across the app, along with a public catalog field and a typeface
 * cache filled by loadFont. getImei builds the 16-character device identifier that AppSettings
 * falls back on. It tries the Wi-Fi MAC from getMacAddress, then the telephony device id, then the
 * Android ID. The remaining methods format text and HTML for display, report device and network
 * details, send screen names to Firebase Analytics and return fixed asset file names.
 */
package pl.evrelia.pismoswiete.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

import pl.evrelia.pismoswiete.content.Bible;

public class AppUtils {

    public static Bible catalog;

    /**
     * Maps a font name to its Typeface. Failed loads are not stored, so they are retried on the
     * next call.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface loadFont(Context context, String fontName) {
        // A null name returns null without touching the cache.
        if (fontName != null) {

            if (fontCache.containsKey(fontName)) {
                return fontCache.get(fontName);
            }

            // Example: the name Serif resolves to the asset fonts/Serif.ttf.
            String fontFileName = String.format("fonts/%s.ttf", fontName);

            try {
                Typeface tpf = Typeface.createFromAsset(context.getAssets(), fontFileName);
                fontCache.put(fontName, tpf);
                return tpf;
            } catch (Exception e) {
                System.out.println("Couldn't create font: " + fontName);
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. Example: manufacturer maker with model X1 gives
        // Maker X1, while model maker X1 gives Maker X1 without repeating the maker.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input yields an empty string; otherwise only the first character can
        // change.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getCommentsFileName(Context context) {
        return "comments.json";
    }

    public static float pxToDp(float px) {
        // Uses the system display density. Example: 100 px at density 2.0 gives 50 dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static String normalizeSlashes(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Tracks fragment in analytics.
     */
    public static void trackFragment(Activity activity, androidx.fragment.app.Fragment fragment) {
        // Every occurrence of Fragment is removed, so SearchFragment is tracked as Search.
        String screenName = fragment.getClass().getSimpleName().replace("Fragment", "");
        trackScreen(activity, screenName);
    }

    /**
     * Sets the current screen name in analytics.
     */
    public static void trackScreen(Activity activity, String screenName) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        analytics.setCurrentScreen(activity, screenName, null);
    }

    public static String getAndroidVersion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    public static String getDefinitionsFileName(Context context) {
        return "definitions.json";
    }

    public static String makeImei(Context context, String source) {
        // The fixed prefix is 18 characters long, so the substring below always has at least 16
        // characters to take.
        String prefix = "2956289706829051" + "PS";

        String code = prefix + source;
        int len = code.length();
        // Keeps the last 16 characters. A source of 16 or more is cut to its own tail, and a
        // shorter one is filled on the left from the end of the prefix. Example: source ABC gives
        // the prefix's last 13 characters followed by ABC.
        code = code.substring(len - 16);

        System.out.println("IMEI: " + code);
        return code;
    }

    /**
     * Returns parent path for given path.
     */
    public static String parentPath(String filename) {
        // Keeps everything up to and including the last slash. Example: a/b/c.txt gives a/b/, and
        // a name with no slash gives an empty string because lastIndexOf returns -1.
        return filename.substring(0,filename.lastIndexOf('/')+1);
    }

    public static String getDictionaryFileName(Context context) {
        return "dictionary.json";
    }

    public static String fixLinks(String html) {
        // Empty href attributes are dropped first. Each data-target-id attribute is then renamed
        // to href, so its value becomes the link target.
        return html.replaceAll("href=\"\"", "")
                .replaceAll("data-target-id=\"", "href=\"");
    }

    public static String getTomesFileName(Context context) {
        return "tomes.json";
    }

    public static String htmlToText(String text) {
        String result;
        try {
            // Any text before the first verse span is dropped.
            int index = text.indexOf("<span class=\"werset");
            String html = (index > -1 ? text.substring(index) : text)
                    .replaceAll("<sup class=\"werset-number\">\\d{1,}", "<sup class=\"werset-number\">");
            result = Html.fromHtml(html).toString()
                    .replaceAll("\n\n", " ")
                    .replaceAll("\n", " ");
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, the whole input is converted without trimming or newline changes.
            result = Html.fromHtml(text).toString();
        }
        return result;
    }

    public static String getMsbFileName(Context context) {
        return "msb.json";
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String getIntroductionsFileName(Context context) {
        return "introductions.json";
    }

    public static String truncate(String comment) {
        int len = 200;
        // The output is at most 203 characters. Example: a 250-character comment gives its first
        // 200 characters plus three dots.
        return comment.length() > len ? comment.substring(0, len) + "..." : comment;
    }

    /**
     * Returns a 16-character device identifier built from the MAC address,
     * the device ID or the Android ID, padded and upper-cased.
     */
    public static String getImei(Context context) {
        String imei;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The Wi-Fi MAC is tried first, and the telephony and Android ids are consulted only when
        // it is null.
        imei = AppUtils.getMacAddress(context);

        if (imei == null) {
            try {
                imei = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                // Without the phone permission, and always from Android 10, the id is refused.
            }

            if (imei == null) {
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        // Example: the 12-character MAC a1b2c3d4e5f6 gets three zeros and one M, ending as
        // A1B2C3D4E5F6000M.
        if (imei.length() > 16) {
            imei = imei.substring(0, 16);
        }

        while (imei.length() < 15) {
            imei = imei + "0";
        }

        while (imei.length() < 16) {
            imei = imei + "M";
        }

        imei = imei.length() > 16 ? imei.substring(0, 16) : imei;
        imei = imei.toUpperCase();

        if (imei.length() != 16) {
            throw new IllegalArgumentException("Wrong IMEI code!");
        }

        return imei;
    }

    protected static String getMacAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // Colons are stripped, so a MAC of six colon-separated pairs becomes 12 hex digits.
        String address = info != null && info.getMacAddress() != null ? info.getMacAddress().replaceAll(":", "") : null;
        // Android 6 and later answer every app with this placeholder instead of the address.
        return "020000000000".equals(address) ? null : address;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
