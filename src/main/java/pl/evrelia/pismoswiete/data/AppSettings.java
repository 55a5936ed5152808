/*
 * Keeps the app's reader, search and account settings in static fields backed by the default
 * shared preferences. Every public getter and setter first calls load, which reads all values once
 * and sets loaded. Each setter then changes one field, and save writes every field back in a
 * single commit. Display and search settings live under keys suffixed with the user id from
 * withUserSuffix, while account values and the data version use plain keys. setUserId persists the
 * current settings, switches the id and clears loaded, so the next call reads the new user's keys.
 */
package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class AppSettings {

    /**
     * The fields below are a process-wide cache of the stored values and hold real data only after
     * load has run.
     */
    private static int dataVersion;

    /**
     * Falls back to AppUtils.getImei when no DEVICE_ID is stored, and the next save persists that
     * value.
     */
    private static String deviceId;

    private static String userId;

    private static String userToken;

    private static String userAccessToken;

    private static String userLogin;

    /**
     * Held only in memory: save removes the USER_PASSWORD key instead of writing this field, so a
     * reload finds no stored password.
     */
    private static String userPassword;

    private static String userAccountType;

    /**
     * Read back from epoch milliseconds, and an absent key gives Date(0) rather than null.
     */
    private static Date userLastLogin;

    private static boolean userPremium;

    private static String searchScope;

    private static int pageSize;

    private static int textAlign;

    private static boolean showNotes;

    private static boolean showBookmarks;

    private static boolean showDictionaries;

    private static boolean showDefinitions;

    private static boolean showComments;

    private static boolean nightMode;

    private static int fontSize;

    private static int lineHeight;

    private static String currentChapter;

    private static int fontFace;

    /**
     * Becomes true once load has read the preferences. Only setUserId resets it, which forces the
     * next call to reread everything under the new user suffix.
     */
    private static boolean loaded;

    public static int getDataVersion(Context context) {
        // Like every getter here, this triggers the one-time load before returning the cached
        // field.
        load(context);
        return dataVersion;
    }

    /**
     * Generates key with suffixed user identifier.
     */
    public static String withUserSuffix(String key) {
        // Reads the cached userId without calling load, so before the first load, or with no user,
        // it returns the bare key. Example: key PAGE_SIZE with userId 42 gives PAGE_SIZE42.
        return String.format("%s%s", key, userId != null ? userId : "");
    }

    public static void setDataVersion(Context context, int dataVersion) {
        // Loading first matters because save rewrites all fields. Without it, a fresh process
        // would overwrite stored values with the static defaults of null, zero and false.
        load(context);
        AppSettings.dataVersion = dataVersion;
        save(context);
    }

    public static void setSearchScope(Context context, String searchScope) {
        load(context);
        AppSettings.searchScope = searchScope;
        save(context);
    }

    public static void setUserLastLogin(Context context, Date userLastLogin) {
        load(context);
        AppSettings.userLastLogin = userLastLogin;
        save(context);
    }

    public static void setShowNotes(Context context, boolean show) {
        load(context);
        AppSettings.showNotes = show;
        save(context);
    }

    public static int getPageSize(Context context) {
        load(context);
        return pageSize;
    }

    public static void setCurrentChapter(Context context, String chapter) {
        load(context);
        AppSettings.currentChapter = chapter;
        save(context);
    }

    public static void setShowBookmarks(Context context, boolean show) {
        load(context);
        AppSettings.showBookmarks = show;
        save(context);
    }

    public static void setPageSize(Context context, int pageSize) {
        load(context);
        AppSettings.pageSize = pageSize;
        save(context);
    }

    public static String getSearchScope(Context context) {
        load(context);
        return searchScope;
    }

    public static void setUserId(Context context, String userId) {
        load(context);
        // Persists the current settings under the outgoing user's suffix before the id changes, so
        // that user finds them again later.
        save(context);
        AppSettings.userId = userId;
        // Only USER_ID is written here. Going through save would copy the previous user's settings
        // onto the new user's suffixed keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USER_ID", userId);
        editor.commit();
        // Clearing loaded makes the next access reread every field, including the suffixed ones
        // for the new id.
        loaded = false;
        // The bookmark and favorites stores are told to clear their caches too, since the user
        // behind them has changed.
        BookmarkStore.clearCache();
        FavoritesStore.clearCache();
    }

    public static void setShowDictionaries(Context context, boolean show) {
        load(context);
        AppSettings.showDictionaries = show;
        save(context);
    }

    public static void setFontFace(Context context, int fontFace) {
        load(context);
        AppSettings.fontFace = fontFace;
        save(context);
    }

    public static int getFontFace(Context context) {
        load(context);
        return fontFace;
    }

    public static void setUserToken(Context context, String userToken) {
        load(context);
        AppSettings.userToken = userToken;
        save(context);
    }

    public static void setShowDefinitions(Context context, boolean show) {
        load(context);
        AppSettings.showDefinitions = show;
        save(context);
    }

    public static void setFontSize(Context context, int fontSize) {
        load(context);
        AppSettings.fontSize = fontSize;
        save(context);
    }

    public static int getFontSize(Context context) {
        load(context);
        return fontSize;
    }

    public static void setUserAccessToken(Context context, String userAccessToken) {
        load(context);
        AppSettings.userAccessToken = userAccessToken;
        save(context);
    }

    public static void setShowComments(Context context, boolean show) {
        load(context);
        AppSettings.showComments = show;
        save(context);
    }

    public static void setLineHeight(Context context, int lineHeight) {
        load(context);
        AppSettings.lineHeight = lineHeight;
        save(context);
    }

    public static int getLineHeight(Context context) {
        load(context);
        return lineHeight;
    }

    public static void setUserLogin(Context context, String userLogin) {
        load(context);
        AppSettings.userLogin = userLogin;
        save(context);
    }

    public static void setNightMode(Context context, boolean nightMode) {
        load(context);
        AppSettings.nightMode = nightMode;
        save(context);
    }

    public static void setTextAlign(Context context, int textAlign) {
        load(context);
        AppSettings.textAlign = textAlign;
        save(context);
    }

    public static int getTextAlign(Context context) {
        load(context);
        return textAlign;
    }

    public static void setUserPassword(Context context, String userPassword) {
        load(context);
        AppSettings.userPassword = userPassword;
        save(context);
    }

    public static void setUserPremium(Context context, boolean userPremium) {
        load(context);
        AppSettings.userPremium = userPremium;
        save(context);
    }

    public static void setUserAccountType(Context context, String userAccountType) {
        load(context);
        AppSettings.userAccountType = userAccountType;
        save(context);
    }

    public static boolean getShowNotes(Context context) {
        load(context);
        return showNotes;
    }

    public static boolean getShowBookmarks(Context context) {
        load(context);
        return showBookmarks;
    }

    public static boolean getShowDictionaries(Context context) {
        load(context);
        return showDictionaries;
    }

    public static boolean getShowDefinitions(Context context) {
        load(context);
        return showDefinitions;
    }

    public static boolean getShowComments(Context context) {
        load(context);
        return showComments;
    }

    public static boolean getNightMode(Context context) {
        load(context);
        return nightMode;
    }

    public static String getCurrentChapter(Context context) {
        load(context);
        return currentChapter;
    }

    public static String getDeviceId(Context context) {
        load(context);
        return deviceId;
    }

    public static String getUserId(Context context) {
        load(context);
        return userId;
    }

    public static String getUserToken(Context context) {
        load(context);
        return userToken;
    }

    public static String getUserAccessToken(Context context) {
        load(context);
        return userAccessToken;
    }

    public static String getUserLogin(Context context) {
        load(context);
        return userLogin;
    }

    public static String getUserAccountType(Context context) {
        load(context);
        return userAccountType;
    }

    public static Date getUserLastLogin(Context context) {
        load(context);
        return userLastLogin;
    }

    public static boolean getUserPremium(Context context) {
        load(context);
        return userPremium;
    }

    public static boolean hasUserId(Context context) {
        load(context);
        // A stored USER_ID survives restarts, so this stays true until setUserId is called with
        // null.
        return userId != null;
    }

    private static void load(Context context) {
        // The body runs only once per process or after setUserId; every later call returns at
        // once.
        if (!loaded) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            dataVersion = prefs.getInt("DATA_VERSION", 0);
            // Java evaluates the default argument first, so getImei runs on every load even when
            // DEVICE_ID is stored.
            deviceId = prefs.getString("DEVICE_ID", AppUtils.getImei(context));
            // userId must be read before any withUserSuffix key below, because the suffix comes
            // from this field.
            userId = prefs.getString("USER_ID", null);
            userToken = prefs.getString("USER_TOKEN", null);
            userAccessToken = prefs.getString("USER_ACCESS_TOKEN", null);
            userLogin = prefs.getString("USER_LOGIN", null);
            userPassword = prefs.getString("USER_PASSWORD", null);
            userAccountType = prefs.getString("USER_ACCOUNT_TYPE", null);
            // A missing key yields Date(0), the epoch, never null.
            userLastLogin = new Date(prefs.getLong("USER_LAST_LOGIN", 0L));
            // The premium flag and the search scope have no unsuffixed fallback, so a new user
            // starts at false and "*".
            userPremium = prefs.getBoolean(withUserSuffix("USER_IS_PREMIUM"), false);
            searchScope = prefs.getString(withUserSuffix("SEARCH_SCOPE"), "*");
            // The per-user value is tried first, then the unsuffixed global key, then the built-in
            // default. Example: userId 42 with only PAGE_SIZE=20 stored gives 20; with neither key
            // stored it gives 10.
            pageSize = prefs.getInt(withUserSuffix("PAGE_SIZE"),
                    prefs.getInt("PAGE_SIZE", 10));
            fontFace = prefs.getInt(withUserSuffix("FONT_FACE"),
                    prefs.getInt("FONT_FACE", 0));
            fontSize = prefs.getInt(withUserSuffix("NEW_FONT_SIZE"),
                    prefs.getInt("NEW_FONT_SIZE", 5));
            lineHeight = prefs.getInt(withUserSuffix("LINE_HEIGHT"),
                    prefs.getInt("LINE_HEIGHT", 3));
            textAlign = prefs.getInt(withUserSuffix("TEXT_ALIGN"),
                    prefs.getInt("TEXT_ALIGN", 0));
            showNotes = prefs.getBoolean(withUserSuffix("SHOW_NOTES"),
                    prefs.getBoolean("SHOW_NOTES", true));
            showBookmarks = prefs.getBoolean(withUserSuffix("SHOW_BOOKMARKS"),
                    prefs.getBoolean("SHOW_BOOKMARKS", true));
            showDictionaries = prefs.getBoolean(withUserSuffix("SHOW_DICTIONARIES"),
                    prefs.getBoolean("SHOW_DICTIONARIES", true));
            showDefinitions = prefs.getBoolean(withUserSuffix("SHOW_DEFINITIONS"),
                    prefs.getBoolean("SHOW_DEFINITIONS", true));
            showComments = prefs.getBoolean(withUserSuffix("SHOW_COMMENTS"),
                    prefs.getBoolean("SHOW_COMMENTS", true));
            nightMode = prefs.getBoolean(withUserSuffix("NIGHT_MODE"),
                    prefs.getBoolean("NIGHT_MODE", false));
            currentChapter = prefs.getString(withUserSuffix("CURRENT_CHAPTER"),
                    prefs.getString("CURRENT_CHAPTER", "0.0.0"));
            loaded = true;
        }
    }

    private static void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes every field, not just the one changed, in one commit, with per-user settings
        // under the current suffix.
        editor.putString(withUserSuffix("SEARCH_SCOPE"), searchScope);
        editor.putInt(withUserSuffix("PAGE_SIZE"), pageSize);
        editor.putInt(withUserSuffix("FONT_FACE"), fontFace);
        editor.putInt(withUserSuffix("NEW_FONT_SIZE"), fontSize);
        editor.putInt(withUserSuffix("LINE_HEIGHT"), lineHeight);
        editor.putInt(withUserSuffix("TEXT_ALIGN"), textAlign);
        editor.putBoolean(withUserSuffix("SHOW_NOTES"), showNotes);
        editor.putBoolean(withUserSuffix("SHOW_BOOKMARKS"), showBookmarks);
        editor.putBoolean(withUserSuffix("SHOW_DICTIONARIES"), showDictionaries);
        editor.putBoolean(withUserSuffix("SHOW_DEFINITIONS"), showDefinitions);
        editor.putBoolean(withUserSuffix("SHOW_COMMENTS"), showComments);
        editor.putBoolean(withUserSuffix("NIGHT_MODE"), nightMode);
        editor.putString(withUserSuffix("CURRENT_CHAPTER"), currentChapter);
        editor.putBoolean(withUserSuffix("USER_IS_PREMIUM"), userPremium);
        editor.putInt("DATA_VERSION", dataVersion);
        editor.putString("DEVICE_ID", deviceId);
        // Passing a null userId to putString removes USER_ID from the preferences.
        editor.putString("USER_ID", userId);
        editor.putString("USER_TOKEN", userToken);
        editor.putString("USER_ACCESS_TOKEN", userAccessToken);
        editor.putString("USER_LOGIN", userLogin);
        // The password is never persisted, and any stored copy is deleted on each save.
        editor.remove("USER_PASSWORD");
        editor.putString("USER_ACCOUNT_TYPE", userAccountType);
        // A null date is stored as 0, which load reads back as Date(0).
        editor.putLong("USER_LAST_LOGIN", userLastLogin != null ? userLastLogin.getTime() : 0L);
        // commit writes synchronously and blocks until the write finishes.
        editor.commit();
    }
}
