/*
 * Gson mapping of one dictionary entry: lookup id and the relative path of the definition file.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class DictionaryEntry {
    @SerializedName("id")
    public String id;

    @SerializedName("content")
    public String content;
}
