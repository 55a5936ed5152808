/*
 * Keeps one in-memory list of bookmarks cached with the preference key of the current user,
 * "BOOKMARKS_" plus the user id. Each public method that touches the list calls load first, which
 * reads the list again when the cache is empty or the user id has changed. Changes rewrite the
 * whole list as a JSON array under that key. With no user id the list is a new empty one and save
 * writes nothing, so changes made while logged out are not kept.
 */
package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.content.VerseRecord;

/**
 * Store for bookmarks.
 * Bookmarks are kept per user as JSON in the default shared preferences.
 */
public class BookmarkStore {

    /**
     * The live list handed out by getBookmarks, so callers see later changes made through this
     * store.
     */
    private static List<Verse> bookmarks;

    /**
     * The preference key the cached list belongs to, null when it belongs to no user.
     */
    private static String cacheKey;

    public static List<Verse> getBookmarks(Context context) {
        load(context);
        return bookmarks;
    }

    /**
     * Bookmarks of the given testament, book and chapter positions, taken from the given list.
     */
    public static List<Verse> findBookmarks(List<Verse> bookmarks, int testament, int tome, int chapter) {
        List<Verse> foundBookmarks = new ArrayList<>();
        for (Verse bookmark : bookmarks) {
            if (bookmark.testament == testament && bookmark.tome == tome && bookmark.chapter == chapter) {
                foundBookmarks.add(bookmark);
            }
        }
        return foundBookmarks;
    }

    /**
     * Replaces all stored bookmarks with the server's records.
     */
    public static void syncBookmarks(Context context, List<VerseRecord> records) {
        load(context);
        // The server's list replaces the local one wholly, with no merging.
        bookmarks.clear();
        for (VerseRecord record : records) {
            bookmarks.add(new Verse(record));
        }
        save(context);
    }

    public static void addBookmark(Context context, Verse bookmark) {
        load(context);
        if (bookmarks.contains(bookmark)) {
            // An equal entry is removed first, so the bookmark is listed once and ends up last.
            bookmarks.remove(bookmark);
        }
        bookmarks.add(bookmark);
        save(context);
    }

    public static void removeBookmark(Context context, Verse bookmark) {
        load(context);
        // Saves only when an equal entry was removed.
        if (bookmarks.remove(bookmark)) {
            save(context);
        }
    }

    /**
     * Forces the next call to read the preferences again.
     */
    public static void clearCache() {
        bookmarks = null;
        cacheKey = null;
    }

    private static void load(Context context) {
        String key = buildKey(context);
        if (key != null) {
            // Reloads when nothing is cached or the cached list belongs to another user.
            if (bookmarks == null || !key.equals(cacheKey)) {
                List<Verse> items = new ArrayList<>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String json = prefs.getString(key, "");
                if (json.length() > 0) {
                    try {
                        Gson gson = new Gson();
                        // If the stored JSON cannot be parsed, the exception is printed and the
                        // list stays empty.
                        Verse[] list = gson.fromJson(json, Verse[].class);
                        items = new ArrayList<>(Arrays.asList(list));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                bookmarks = items;
                cacheKey = key;
            }
        } else {
            // Without a user each call starts from an empty list, dropping changes made since the
            // last call.
            bookmarks = new ArrayList<>();
            cacheKey = null;
        }
    }

    private static void save(Context context) {
        if (bookmarks != null) {
            String key = buildKey(context);
            if (key != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(bookmarks.toArray(), Verse[].class);
                    // commit writes synchronously before returning.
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
            // For user id "42" the key is "BOOKMARKS_42".
            return String.format("%s_%s", "BOOKMARKS", userId);
        } else {
            return null;
        }
    }
}
