package pl.evrelia.pismoswiete.data;

import android.content.Context;

import java.util.ArrayList;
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
        return favorites;
    }

    public static boolean isFavorite(Context context, String slug) {
        load(context);
        return favorites.contains(slug);
    }

    public static void addFavorite(Context context, String slug) {
        load(context);
        if (!favorites.contains(slug)) {
            favorites.add(slug);
            save(context);
        }
    }

    public static void removeFavorite(Context context, String slug) {
        load(context);
        if (favorites.remove(slug)) {
            save(context);
        }
    }

    public static void clearCache() {
        favorites = null;
        cacheKey = null;
    }

    private static void load(Context context) {
        String key = UserListPrefs.key(context, "FAVORITES");
        if (key != null) {
            if (favorites == null || !key.equals(cacheKey)) {
                favorites = UserListPrefs.read(context, key, String[].class);
                cacheKey = key;
            }
        } else {
            favorites = new ArrayList<>();
            cacheKey = null;
        }
    }

    private static void save(Context context) {
        if (favorites != null) {
            String key = UserListPrefs.key(context, "FAVORITES");
            if (key != null) {
                UserListPrefs.write(context, key, favorites, String[].class);
            }
        }
    }
}
