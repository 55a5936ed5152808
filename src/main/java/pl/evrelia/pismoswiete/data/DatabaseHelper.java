package pl.evrelia.pismoswiete.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only access to data.sqlite, the file ZipExtractor unpacks next to the database path.
 * Tables: files(path, content) holds every JSON and HTML file of the content, and
 * verses(path, id, number, content, search) holds the rows of each chapter in reading order; a
 * row with an empty number is a section title, search is the lower-cased content.
 * The database is opened on first use and closed by ZipExtractor before it writes, so the next
 * call opens the new file.
 */
public class DatabaseHelper {

    private static Context context;

    private static SQLiteDatabase database;

    public static class Verse {
        public int id;
        public String number;
        public String content;
    }

    /**
     * One row found by searchVerses. content is the verse text, or "" when the row is a section
     * title.
     */
    public static class SearchResult {
        public String path;
        public int id;
        public String content;
    }

    public static void initialize(Context context) {
        DatabaseHelper.context = context;
    }

    private static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            String path = context.getDatabasePath("data.sqlite").getPath();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    static synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Returns the text of the file at path, or null when there is no such file.
     */
    public static String getFileContent(String path) {
        String content = null;
        Cursor cursor = getDatabase().rawQuery("SELECT content FROM files WHERE path = ?", new String[]{path});
        try {
            if (cursor.moveToFirst()) {
                content = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return content;
    }

    public static List<Verse> getVerses(String path) {
        List<Verse> verses = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT id, number, content FROM verses WHERE path = ? ORDER BY id", new String[]{path});
        try {
            while (cursor.moveToNext()) {
                Verse verse = new Verse();
                verse.id = cursor.getInt(0);
                verse.number = cursor.getString(1);
                verse.content = cursor.getString(2);
                verses.add(verse);
            }
        } finally {
            cursor.close();
        }
        return verses;
    }

    /**
     * Rows whose lower-cased text contains query, which the caller gives in lower case, in
     * catalog order.
     */
    public static List<SearchResult> searchVerses(String query) {
        List<SearchResult> results = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT path, id, number, content FROM verses WHERE instr(search, ?) > 0 ORDER BY rowid", new String[]{query});
        try {
            while (cursor.moveToNext()) {
                SearchResult result = new SearchResult();
                result.path = cursor.getString(0);
                result.id = cursor.getInt(1);
                result.content = cursor.getString(2).length() == 0 ? "" : cursor.getString(3);
                results.add(result);
            }
        } finally {
            cursor.close();
        }
        return results;
    }
}
