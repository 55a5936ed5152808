package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list that a store keeps per user as JSON in the default shared preferences, under the key
 * "PREFIX_userId".
 */
class UserListPrefs {

    /** The key of the logged-in user's list, or null when no user id is stored. */
    static String key(Context context, String prefix) {
        String userId = AppSettings.getUserId(context);
        if (userId != null) {
            return String.format("%s_%s", prefix, userId);
        } else {
            return null;
        }
    }

    /** The stored list; empty when there is none or it can't be read. */
    static <T> List<T> read(Context context, String key, Class<T[]> type) {
        List<T> items = new ArrayList<>();
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        if (json.length() > 0) {
            try {
                items = new ArrayList<>(Arrays.asList(new Gson().fromJson(json, type)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return items;
    }

    static void write(Context context, String key, List<?> items, Class<?> type) {
        try {
            String json = new Gson().toJson(items.toArray(), type);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, json).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
