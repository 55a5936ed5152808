/*
 * Keeps the current user's favourite slugs in an in-memory list, cached with the preference key
 * "FAVORITES_" plus the user id. Each public method loads first, reading the stored JSON array
 * again when nothing is cached or the user changed. Changes rewrite the whole array under that
 * key. With no user id the list is a new empty one and nothing is saved.
 */
package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Store for favourite devotions, by slug.
 * Favourites are kept per user as JSON in the default shared preferences.
 */
public class FavoritesStore {

    private static List<String> favorites;

    private static String cacheKey;

    public static List<String> getFavorites(Context context) {
        load(context);
        // Returns the live list, so later adds and removes show in it.
        return favorites;
    }

    public static boolean isFavorite(Context context, String slug) {
        load(context);
        return favorites.contains(slug);
    }

    public static void addFavorite(Context context, String slug) {
        load(context);
        // Slugs are kept unique; adding a present slug neither changes the list nor writes.
        if (!favorites.contains(slug)) {
            favorites.add(slug);
            save(context);
        }
    }

    public static void removeFavorite(Context context, String slug) {
        load(context);
        // Writes only when the slug was present.
        if (favorites.remove(slug)) {
            save(context);
        }
    }

    /**
     * The next call reads the preferences again.
     */
    public static void clearCache() {
        favorites = null;
        cacheKey = null;
    }

    private static void load(Context context) {
        String key = buildKey(context);
        if (key != null) {
            // Reloads on first use or when the user id differs from the cached one.
            if (favorites == null || !key.equals(cacheKey)) {
                List<String> items = new ArrayList<>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String json = prefs.getString(key, "");
                if (json.length() > 0) {
                    try {
                        Gson gson = new Gson();
                        // Unparsable JSON is printed and leaves an empty list.
                        String[] list = gson.fromJson(json, String[].class);
                        items = new ArrayList<>(Arrays.asList(list));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                favorites = items;
                cacheKey = key;
            }
        } else {
            // No user: a new empty list on each call, so nothing persists.
            favorites = new ArrayList<>();
            cacheKey = null;
        }
    }

    private static void save(Context context) {
        if (favorites != null) {
            String key = buildKey(context);
            if (key != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(favorites.toArray(), String[].class);
                    // commit writes synchronously.
                    prefs.edit().putString(key, json).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String buildKey(Context context) {
        String userId = AppSettings.getUserId(context);
        if (userId != null) {
            // User id "42" gives the key "FAVORITES_42".
            return String.format("%s_%s", "FAVORITES", userId);
        } else {
            return null;
        }
    }
}
