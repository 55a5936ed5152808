/*
 * Holds all loaded content: two testaments of books, plus stores for commentaries, dictionary
 * words, devotions and introductions. load must run before any getter or lookup, because until
 * then every field is null. load reads a JSON list of book descriptors, puts each book into the
 * old or new testament by its flag, sorts both by sequence and then builds the four stores.
 * lookupText tries the commentary store first and falls back to the dictionary, and findVerse
 * builds a path index over every chapter on its first use.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class Bible {
    private Testament oldTestament;
    private Testament newTestament;
    private DevotionStore devotions;
    private IntroductionStore introductions;
    private CommentaryStore commentaries;
    private Dictionary dictionary;
    private HashMap<String,VerseRef> verseIndex;

    public Testament getOldTestament() {
        return oldTestament;
    }

    public Testament getNewTestament() {
        return newTestament;
    }

    /**
     * Index 0 is always the old testament and index 1 the new; findVerse stores these positions as
     * testament numbers.
     */
    public Testament[] getTestaments() {
        return new Testament[]{getOldTestament(), getNewTestament()};
    }

    public DevotionStore getDevotions() {
        return devotions;
    }

    public IntroductionStore getIntroductions() {
        return introductions;
    }

    public CommentaryStore getCommentaries() {
        return commentaries;
    }

    public String getCommentaryName(String id) {
        return commentaries.getCommentaryName(id);
    }

    /**
     * Returns the commentary HTML for a word id if there is one, otherwise the dictionary
     * definition, or null when neither knows the word.
     */
    public String lookupText(String word) {
        String text = commentaries.getEntryHtml(word);
        if (text == null) {
            text = dictionary.lookup(word);
        }
        return text;
    }

    public void load(Context context) {
        System.out.println("START LOADING");
        oldTestament = new Testament("Stary Testament");
        newTestament = new Testament("Nowy Testament");
        Gson gson = new Gson();

        String content = DatabaseHelper.getFileContent(AppUtils.getTomesFileName(context));

        BookInfo[] bookInfos = gson.fromJson(content, BookInfo[].class);

        // Each Book constructor reads its own chapter list file, so this loop reads one file per
        // book.
        for (BookInfo bookInfo : bookInfos) {
            if (bookInfo.newTestament) {
                newTestament.add(new Book(context, bookInfo));
            }
            else {
                oldTestament.add(new Book(context, bookInfo));
            }
        }
        // Sorting by sequence makes array positions follow reading order, and the indices that
        // findVerse captures later depend on this.
        newTestament.sortBooks();
        oldTestament.sortBooks();

        commentaries = new CommentaryStore(context);
        dictionary = new Dictionary(context);
        devotions = new DevotionStore(context);
        introductions = new IntroductionStore(context);
        System.out.println("FINISHED LOADING");
    }

    public VerseRef findVerse(String path) {
        // The index is built on the first call only and is never rebuilt, so it reflects the books
        // that were present at that time.
        if (verseIndex == null) {
            verseIndex = new HashMap<String, VerseRef>();
            Testament[] testaments = getTestaments();
            for (int i = 0; i < testaments.length; i++) {
                Book[] books = testaments[i].getBooks();
                for (int j = 0; j < books.length; j++) {
                    Chapter[] chapters = books[j].getChapters();
                    for (int k = 0; k < chapters.length; k++) {
                        Chapter chapter = chapters[k];
                        // Keys are chapter paths, and any chapter without a path goes under the
                        // null key, where the last one wins. Each ref stores the positions i, j, k
                        // with an empty verse and pericope false; e.g. the third chapter of the
                        // second new-testament book maps to (1, 1, 2).
                        verseIndex.put(chapter.getPath(), new VerseRef(i, j, k, "", false));
                    }
                }
            }
        }
        return  verseIndex.get(path);
    }
}
