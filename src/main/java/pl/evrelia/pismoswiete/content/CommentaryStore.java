/*
 * Indexes commentary entries read from a JSON file and serves their HTML on demand. The
 * constructor maps entries by id and keeps a list sorted by name with Polish collation.
 * getEntryHtml loads an entry's file on its first request, trims it to the entry content span and
 * caches it by file path, so entries that share a file share one read.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import com.google.gson.Gson;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class CommentaryStore {

    private List<Commentary> commentaries;
    private HashMap<String, Commentary> byId;
    private HashMap<String, String> contents;

    public CommentaryStore(Context context) {
        Gson gson = new Gson();

        String content = DatabaseHelper.getFileContent(AppUtils.getDictionaryFileName(context));
        Commentary[] items = gson.fromJson(content, Commentary[].class);

        // Polish collation sorts letters with diacritics next to their base letters instead of by
        // code point.
        final Collator collator  = Collator.getInstance(new Locale("pl", "PL"));

        commentaries = new ArrayList<Commentary>();
        byId = new HashMap<String, Commentary>();
        contents = new HashMap<String, String>();

        // When ids repeat, the map keeps the last entry, while the list keeps all of them.
        for (Commentary item : items) {
            byId.put(item.id, item);
            commentaries.add(item);
        }

        Collections.sort(commentaries, new Comparator<Commentary>() {
            @Override
            public int compare(Commentary lhs, Commentary rhs) {
                return collator.compare(lhs.name, rhs.name);
            }
        });

    }

    public String getEntryHtml(String word) {
        Commentary item = byId.get(word);
        if (item != null) {
            // The cache is keyed by file path rather than by id. A failed read is not cached, so
            // this call returns null and the file is read again on the next call.
            if (!contents.containsKey(item.content)) {
                String dictPath = AppUtils.normalizeSlashes(item.content);
                System.out.println("dictPath " + dictPath);
                String content = DatabaseHelper.getFileContent(dictPath);
                if (content == null) {
                    System.out.println("COULD NOT READ FILE! skipping");
                } else {
                    // Drops everything before the entry content span; if the marker is absent, the
                    // whole file is kept.
                    int start = content.indexOf("<span class=\"entry-content\">");
                    if (start > -1) {
                        content = content.substring(start);
                    }
                    contents.put(item.content, content);
                }
            }

            return contents.get(item.content);
        }
        return null;
    }

    /**
     * Returns the internal list sorted by name, not a copy.
     */
    public List<Commentary> getCommentaries() {
        return commentaries;
    }

    public String getCommentaryName(String id) {
        Commentary commentary = byId.get(id);
        return commentary != null ? commentary.name : null;
    }
}
