/*
 * Gson mapping of a stored verse: numeric positions, a sigl location and a name, which Verse uses
 * as its text.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class VerseRecord {
    @SerializedName("id")
    public int id;

    @SerializedName("testament")
    public int testament;

    @SerializedName("tome")
    public int tome;

    @SerializedName("chapter")
    public int chapter;

    @SerializedName("sigl")
    public Sigl sigl;

    @SerializedName("name")
    public String name;

    @Override
    public boolean equals(Object other) {
        // Equal when the testament, book and chapter numbers match; id, sigl and name are ignored,
        // so two different verses of one chapter compare equal.
        VerseRecord verseRecord = other instanceof VerseRecord ? (VerseRecord) other : null;
        return verseRecord != null
                && testament == verseRecord.testament
                && tome == verseRecord.tome
                && chapter == verseRecord.chapter;
    }
}
