/*
 * Gson mapping of a location made of book, chapter and verse strings. Two sigls are equal only
 * when all three match exactly as strings, so chapter "1" and chapter "01" differ.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class Sigl {
    @SerializedName("tome")
    public String tome;

    @SerializedName("chapter")
    public String chapter;

    @SerializedName("verse")
    public String verse;

    @Override
    public boolean equals(Object other) {
        Sigl sigl = other instanceof Sigl ? (Sigl) other : null;
        return sigl != null
                && this.tome.equals(sigl.tome)
                && this.chapter.equals(sigl.chapter)
                && this.verse.equals(sigl.verse);
    }

}
