/*
 * Describes one verse by testament, book and chapter positions plus a verse string, and compares
 * verses by those values. A Verse is built either directly from positions or from a VerseRecord.
 * In the second case, locate searches the testaments for the book whose short name matches the
 * record's sigl and the chapter whose title matches, then stores their positions. Equality ignores
 * id, text, sigl and name.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

import pl.evrelia.pismoswiete.data.AppUtils;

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

    /**
     * The JSON key symbol maps to this field.
     */
    @SerializedName("symbol")
    public String sigl;

    @SerializedName("name")
    public String name;

    /**
     * Neither constructor sets this flag, so it stays false unless it is assigned elsewhere.
     */
    public boolean pericope;


    public Verse(int testament, int tome, int chapter, String verse) {
        this.testament = testament;
        this.tome = tome;
        this.chapter = chapter;
        this.verse = verse;
    }

    /**
     * The record's name becomes the verse text, and sigl keeps only the book part of the record's
     * sigl.
     */
    public Verse(VerseRecord verseRecord) {
        Lookup lookup = locate(verseRecord);
        this.id = verseRecord.id;
        this.text = verseRecord.name;
        this.testament = lookup.testamentIndex;
        this.tome = lookup.tomeIndex;
        this.sigl = verseRecord.sigl.tome;
        this.chapter = lookup.chapterIndex;
        this.verse = verseRecord.sigl.verse;
    }

    /**
     * tomeIndex holds the book position within its testament, and chapterIndex holds the chapter
     * position within that book.
     */
    private class Lookup {
        public Chapter chapter;
        public Book book;
        public int testamentIndex;
        public int tomeIndex;
        public int chapterIndex;
    }

    // Finds the testament, book and chapter positions matching the record's sigl
    private Lookup locate(VerseRecord verseRecord) {
        Lookup result = new Lookup();
        Testament[] testaments = AppUtils.catalog.getTestaments();
        for (Testament testament : testaments) {
            Book[] books = testament.getBooks();
            // Book positions restart at 0 in each testament, so tomeIndex is relative to its
            // testament. E.g. a match on the third book of the second testament ends with
            // testamentIndex 1 and tomeIndex 2.
            result.tomeIndex = 0;
            for (Book book : books) {
                if (verseRecord.sigl.tome.equals(book.getName())) {
                    result.book = book;
                    result.chapterIndex = 0;
                    // chapterIndex counts the chapters before the match, and the inner break stops
                    // it there.
                    for (Chapter chapter : result.book.getChapters()) {
                        if (chapter.getTitle().equals(verseRecord.sigl.chapter)) {
                            result.chapter = chapter;
                            break;
                        }
                        result.chapterIndex++;
                    }
                    // A matching book without the wanted chapter does not end the search, so later
                    // books with the same short name are still checked.
                    if (result.chapter != null) {
                        break;
                    }
                }
                result.tomeIndex++;
            }
            if (result.chapter != null) {
                break;
            }
            result.testamentIndex++;
        }
        // When nothing matches, chapter stays null and testamentIndex ends at the number of
        // testaments.
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The verse strings match when both are null or when both are set and equal; if only one
        // is null, the verses are unequal.
        Verse that = other instanceof Verse ? (Verse)other : null;
        return that != null
                && testament == that.testament
                && tome == that.tome
                && chapter == that.chapter
                && (this.verse != null && that.verse != null && this.verse.compareTo(that.verse) == 0 || this.verse == that.verse)
                ;
    }
}
