/*
 * Resolves words to definition files. The constructor merges the entries of two JSON files into
 * one id map. lookup reads the file for a word's entry on its first request and caches the text by
 * file path. Unlike CommentaryStore, it returns the definition as read, without trimming.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import java.util.HashMap;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class Dictionary {

    private HashMap<String, DictionaryEntry> entries;
    private HashMap<String, String> definitions;

    public Dictionary(Context context) {
        com.google.gson.Gson gson = new com.google.gson.Gson();

        String content = DatabaseHelper.getFileContent(AppUtils.getCommentsFileName(context));
        DictionaryEntry[] fileEntries = gson.fromJson(content, DictionaryEntry[].class);
        content = DatabaseHelper.getFileContent(AppUtils.getDefinitionsFileName(context));
        DictionaryEntry[] definitionEntries = gson.fromJson(content, DictionaryEntry[].class);

        // The definitions come after the first file's entries, so when both files hold an id, the
        // definitions entry wins in the map.
        fileEntries = concat(fileEntries, definitionEntries);
        this.entries = new HashMap<String, DictionaryEntry>();
        // Starts empty and fills as lookup reads files.
        this.definitions = new HashMap<String, String>();
        for (DictionaryEntry entry : fileEntries) {
            this.entries.put(entry.id, entry);
        }
    }

    public String lookup(String word) {
        DictionaryEntry entry = entries.get(word);
        if (entry != null) {
            // A failed read is not cached, so the file is read again on the next lookup of that
            // word.
            if (!definitions.containsKey(entry.content)) {
                String dictPath = AppUtils.normalizeSlashes(entry.content);
                System.out.println("dictPath " + dictPath);
                String definition = DatabaseHelper.getFileContent(dictPath);
                if (definition == null) {
                    System.out.println("COULD NOT READ FILE! skipping");
                } else {
                    definitions.put(entry.content, definition);
                    System.out.println("DEFINITION: " + entry.content + "  meaning: " + definition);
                }
            }
            return definitions.get(entry.content);
        }
        return null;
    }

    /**
     * Concatenates two arrays into a new one with A first; e.g. lengths 3 and 2 give a length of
     * 5, with B starting at index 3.
     */
    public DictionaryEntry[] concat(DictionaryEntry[] aryA, DictionaryEntry[] aryB) {

        final int lenA = aryA.length;
        final int lenB = aryB.length;

        final DictionaryEntry[] result = new DictionaryEntry[lenA + lenB];

        System.arraycopy(aryA, 0, result, 0, lenA);
        System.arraycopy(aryB, 0, result, lenA, lenB);

        return result;
    }
}
