/*
 * Keeps the current user's notes as a cached list, serialized with Gson to a JSON array in the
 * default shared preferences under a key built from the user id. Every public method calls load,
 * which rereads the stored array only when the cache is empty or the user id from AppSettings has
 * changed. Each change then calls save, which writes the whole list back. With no user id, load
 * gives a fresh empty list and save writes nothing, so changes last only until the next load.
 */
package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.evrelia.pismoswiete.content.Annotation;

/**
 * Store for notes.
 * Notes are kept per user as JSON in the default shared preferences.
 */
public class NoteStore {

    /**
     * getNotes returns this list itself, not a copy, so edits by callers change the cache
     * directly.
     */
    private static List<Annotation> notes;

    /**
     * Holds the preference key the cache was loaded from; a mismatch with the current key triggers
     * a reload.
     */
    private static String cacheKey;

    public static List<Annotation> getNotes(Context context) {
        load(context);
        return notes;
    }

    public static List<Annotation> getNotesFor(Context context, String tome, String chapter) {
        load(context);
        List<Annotation> foundNotes = new ArrayList<>();
        for (Annotation note : notes) {
            // Matching compares the tome and chapter of each note's sigl with equals.
            if (note.sigl.tome.equals(tome) && note.sigl.chapter.equals(chapter)) {
                foundNotes.add(note);
            }
        }
        return foundNotes;
    }

    /**
     * Replaces entries with new entries. If tome or chapter is null,
     * only entries equal to the given notes are removed before
     * each note in the list is added.
     */
    public static void replaceNotes(Context context, String tome, String chapter,
            List<Annotation> newNotes) {
        load(context);
        List<Annotation> toRemove = new ArrayList<>();
        // With both tome and chapter given, every note in that chapter is dropped, even those
        // absent from newNotes, so the chapter's notes are replaced wholesale.
        if (tome != null && chapter != null) {
            for (Annotation note : notes) {
                if (note.sigl.tome.equals(tome) && note.sigl.chapter.equals(chapter)) {
                    toRemove.add(note);
                }
            }
        } else {
            toRemove.addAll(newNotes);
        }
        for (Annotation note : toRemove) {
            // Removal relies on Annotation equals and drops one matching entry per call.
            notes.remove(note);
        }
        for (Annotation note : newNotes) {
            notes.add(note);
        }
        save(context);
    }

    public static void removeNote(Context context, Annotation note) {
        load(context);
        // Saves only when a note was actually removed.
        if (notes.remove(note)) {
            save(context);
        }
    }

    private static void load(Context context) {
        String key = buildKey(context);
        if (key != null) {
            // Example: switching from user 1 to user 2 changes the key from NOTES_1 to NOTES_2 and
            // forces a reload.
            if (notes == null || !key.equals(cacheKey)) {
                List<Annotation> items = new ArrayList<>();
                String json;
                if (key != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    json = prefs.getString(key, "");
                    // An empty or missing value leaves the list empty. Unparsable JSON is printed
                    // and also leaves it empty.
                    if (json.length() > 0) {
                        try {
                            Gson gson = new Gson();
                            Annotation[] list = gson.fromJson(json, Annotation[].class);
                            items = new ArrayList<>(Arrays.asList(list));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                notes = items;
                cacheKey = key;
            }
        } else {
            notes = new ArrayList<>();
            cacheKey = null;
        }
    }

    public static void addNote(Context context, Annotation note) {
        load(context);
        // An equal note is removed first, so re-adding moves it to the end instead of duplicating
        // it.
        if (notes.contains(note)) {
            notes.remove(note);
        }
        notes.add(note);
        save(context);
    }

    private static void save(Context context) {
        if (notes != null) {
            String key = buildKey(context);
            if (key != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    Gson gson = new Gson();
                    // The whole list is written each time, replacing the stored array.
                    String json = gson.toJson(notes.toArray(), Annotation[].class);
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
            // Example: user id 42 gives the key NOTES_42.
            return String.format("%s_%s", "NOTES", userId);
        } else {
            return null;
        }
    }
}
