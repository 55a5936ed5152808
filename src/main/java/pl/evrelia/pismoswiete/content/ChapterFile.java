/*
 * Gson mapping of one chapter list entry: its sigl title and a relative content path, or the
 * string "false" when there is none.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class ChapterFile {
    @SerializedName("sigl")
    public String sigl;

    @SerializedName("content")
    public String content;
}
