/*
 * Represents one book built from a BookInfo descriptor. The constructor copies the metadata and
 * then reads the book's chapter list JSON at once, creating one Chapter per entry. Each chapter
 * resolves its content path against the directory of that list file. If the file can't be read,
 * the book simply has no chapters.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Vector;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class Book {

    public Book(Context context, BookInfo bookInfo) {
        id = bookInfo.id;
        sigl = bookInfo.sigl;
        name = bookInfo.name;
        sequence = bookInfo.sequence;
        commentId = bookInfo.commentId;
        chapters = new Vector<Chapter>();

        // Chapter paths in the list are relative, so the parent directory of this file is passed
        // to each Chapter as a prefix.
        String chaptersPath = AppUtils.normalizeSlashes(bookInfo.tome);
        System.out.println("chaptersPath " + chaptersPath);
        String content = DatabaseHelper.getFileContent(chaptersPath);
        if (content == null) {
            System.out.println("COULD NOT READ FILE! skipping");
        }
        else {
            Gson gson = new Gson();
            ChapterFile[] chapterFiles = gson.fromJson(content, ChapterFile[].class);
            String parentPath = AppUtils.parentPath(chaptersPath);

            for (ChapterFile chapterFile : chapterFiles) {
                chapters.add(new Chapter(context, chapterFile, parentPath));
            }
            System.out.println("READ TOME " + sigl);
        }
    }

    private String id;
    private String sigl;
    private String name;
    private int sequence;
    private int commentId;

    Vector<Chapter> chapters;

    /**
     * Returns a new array each time, so callers can reorder or overwrite it without changing the
     * book's own list.
     */
    public Chapter[] getChapters() {
        Chapter[] result = new Chapter[chapters.size()];
        chapters.copyInto(result);
        return result;
    }

    /**
     * Returns the short sigl, not the full name; Verse.locate matches record sigls against this
     * value.
     */
    public String getName() {
        return sigl;
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return name;
    }

    public int getSequence() {
        return this.sequence;
    }

    /**
     * Builds an anchor whose data-id and href both carry the comment id, e.g. 42 gives href
     * comment_42; an id of 0 means no comment and yields an empty string.
     */
    public String getCommentLink()
    {
        if (commentId != 0) {
            String format = "<a class=\"link chapter-comment fa fa-comments\" data-id=\"%d\" href=\"comment_%d\"></a>";
            return String.format(format, commentId, commentId);
        }
        return "";
    }
}
