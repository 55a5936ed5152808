package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

import pl.evrelia.pismoswiete.data.AppUtils;

/**
 * Verse location: testament, tome and chapter are numbers and verse is a string label.
 */
public class Verse {
    @SerializedName("testament")
    public int testament;

    @SerializedName("tome")
    public int tome;

    @SerializedName("chapter")
    public int chapter;

    public String verse;

    @SerializedName("id")
    public int id;

    @SerializedName("text")
    public String text;

    @SerializedName("symbol")
    public String sigl;

    @SerializedName("name")
    public String name;

    public boolean pericope;


    public Verse(int testament, int tome, int chapter, String verse) {
        this.testament = testament;
        this.tome = tome;
        this.chapter = chapter;
        this.verse = verse;
    }

    /**
     * Positions come from searching the catalog for the record's sigl, not from the record's own
     * numbers. text takes the record's name.
     */
    public Verse(VerseRecord verseRecord) {
        Lookup lookup = locate(verseRecord);
        this.id = verseRecord.id;
        this.text = verseRecord.name;
        this.testament = lookup.testamentIndex;
        this.tome = lookup.chapterIndex;
        this.sigl = verseRecord.sigl.tome;
        this.chapter = lookup.verseIndex;
        this.verse = verseRecord.sigl.verse;
    }

    /**
     * chapterIndex holds the book position within its testament, and verseIndex holds the chapter
     * position within that book.
     */
    private class Lookup {
        public Chapter verseEntry;
        public Book book;
        public int testamentIndex;
        public int chapterIndex;
        public int verseIndex;
    }

    // Finds the testament, book and chapter positions matching the record's sigl
    private Lookup locate(VerseRecord verseRecord) {
        Lookup result = new Lookup();
        Testament[] testaments = AppUtils.catalog.getTestaments();
        for (Testament testament : testaments) {
            Book[] books = testament.getBooks();
            // Book position restarts for each testament. testamentIndex advances only when no
            // chapter matched in that testament.
            result.chapterIndex = 0;
            for (Book book : books) {
                // getName returns the book's sigl, so the record's tome is compared with that
                // short symbol.
                if (verseRecord.sigl.tome.equals(book.getName())) {
                    result.book = book;
                    result.verseIndex = 0;
                    for (Chapter verseEntry : result.book.getChapters()) {
                        if (verseEntry.getTitle().equals(verseRecord.sigl.chapter)) {
                            result.verseEntry = verseEntry;
                            break;
                        }
                        result.verseIndex++;
                    }
                    // A book whose sigl matches but has no matching chapter does not stop the
                    // search. If nothing matches anywhere, testamentIndex ends at 2, past the last
                    // testament.
                    if (result.verseEntry != null) {
                        break;
                    }
                }
                result.chapterIndex++;
            }
            if (result.verseEntry != null) {
                break;
            }
            result.testamentIndex++;
        }
        return result;
    }

    /**
     * Equal when testament, tome and chapter match and the verse labels are either equal or both
     * null.
     */
    @Override
    public boolean equals(Object other) {
        Verse verse = other instanceof Verse ? (Verse)other : null;
        return verse != null
                && testament == verse.testament
                && tome == verse.tome
                && chapter == verse.chapter
                && (this.verse != null && verse.verse != null && this.verse.compareTo(verse.verse) == 0 || this.verse == verse.verse)
                ;
    }
}
