/*
 * Position of a chapter or verse as testament, book and chapter indices plus a verse string and a
 * pericope flag, with a pericope title and verse text mapped from JSON. Bible.findVerse builds
 * these refs with an empty verse.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class VerseRef {
    /**
     * A testament of -1 marks a ref that points nowhere; the other numbers stay 0 and verse stays
     * null.
     */
    public VerseRef() {
        testament = -1;
    }

    public VerseRef(int testament, int tome, int chapter, String verse, boolean pericope) {
        this.testament = testament;
        this.tome = tome;
        this.chapter = chapter;
        this.verse = verse;
        this.pericope = pericope;
    }

    /**
     * The JSON key pericope holds the title, while isPericope holds the flag.
     */
    @SerializedName("pericope")
    public String pericopeTitle;

    @SerializedName("verseText")
    public String verseText;

    @SerializedName("testament")
    public int testament;

    @SerializedName("tome")
    public int tome;

    @SerializedName("chapter")
    public int chapter;

    @SerializedName("verse")
    public String verse;

    @SerializedName("isPericope")
    public boolean pericope;

    @Override
    public boolean equals(Object other) {
        // Compares positions, verse string and flag; the pericope title and verse text are
        // ignored.
        VerseRef that = other instanceof VerseRef ? (VerseRef)other : null;
        return that != null
                && testament == that.testament
                && tome == that.tome
                && chapter == that.chapter
                && this.verse.equals(that.verse)
                && pericope == that.pericope
                ;
    }

}
