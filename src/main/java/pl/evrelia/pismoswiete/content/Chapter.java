/*
 * Represents one chapter whose HTML content and verse structure are loaded on first use and then
 * cached. The constructor fixes the content path. getContent reads the file once and fixes its
 * links, and getPlainText derives plain text from that content. getSections reads the verse rows
 * for the path from the database, groups them into sections and fills the id maps that getSection
 * and getVerse use. A chapter whose content entry is "false" has no path, so all of these return
 * null.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class Chapter {

    private String title;
    private String content;
    private String plainText;
    private String path;
    private List<Section> sections;
    private HashMap<Integer, Section> sectionsById;
    private HashMap<Integer, VerseEntry> versesById;

    public Chapter(Context context, ChapterFile chapterFile, String parentPath) {
        this.title = chapterFile.sigl;
        // The literal "false" marks a chapter without its own content file, and path stays null in
        // that case.
        if (chapterFile.content.compareTo("false") != 0) {
            path = parentPath + chapterFile.content;
        }
    }

    public String getTitle() {
        return title;
    }

    public Section getSection(int id) {
        // Calling getSections first forces the build that fills sectionsById; an unknown id yields
        // null.
        return getSections() != null ? sectionsById.get(id) : null;
    }

    public String getContent() {
        if (content == null) {
            if (path != null) {
                content = DatabaseHelper.getFileContent(path);
                content = AppUtils.fixLinks(content);
                System.out.println("READ CHAPTER CONTENT " + title);
            }
        }
        return content;
    }

    public VerseEntry getVerse(int id) {
        return getSections() != null ? versesById.get(id) : null;
    }

    /**
     * The text is converted once from getContent and then reused.
     */
    public String getPlainText() {
        if (plainText == null) {
            plainText = AppUtils.htmlToText(getContent());
        }
        return plainText;
    }

    public String getPath() {
        return path;
    }

    public List<Section> getSections() {
        // Rows arrive in order. A row with an empty number is a heading that opens a new section
        // titled with its content, while numbered rows are verses added to the current section. If
        // the first row is a verse, an untitled section with that verse's id is opened to hold it.
        // E.g. rows (1,"",Intro), (2,"1",a), (3,"2",b) give one section with id 1, titled Intro,
        // holding verses 1 and 2.
        if (sections == null && path != null) {
            sections = new ArrayList<>();
            sectionsById = new HashMap<>();
            versesById = new HashMap<>();
            List<DatabaseHelper.Verse> rows = DatabaseHelper.getVerses(path);
            Section lastSection = null;
            for (DatabaseHelper.Verse row : rows) {
                if (lastSection == null || row.number.length() == 0) {
                    lastSection = new Section();
                    lastSection.id = row.id;
                    lastSection.title = row.number.length() == 0 ? row.content : "";
                    lastSection.verses = new ArrayList<>();
                    sections.add(lastSection);
                    sectionsById.put(lastSection.id, lastSection);
                }
                if (row.number.length() > 0) {
                    VerseEntry verseEntry = new VerseEntry();
                    verseEntry.id = row.id;
                    verseEntry.number = row.number;
                    verseEntry.text = row.content;
                    lastSection.verses.add(verseEntry);
                    versesById.put(verseEntry.id, verseEntry);
                }
            }
            System.out.println("READ CHAPTER STRUCTURE " + title);
        }
        return sections;
    }

    /**
     * A section's id equals the id of the row that opened it.
     */
    public class Section {
        public int id;
        public String title;
        public List<VerseEntry> verses;
    }

    public class VerseEntry {
        public int id;
        public String number;
        public String text;
    }
}
