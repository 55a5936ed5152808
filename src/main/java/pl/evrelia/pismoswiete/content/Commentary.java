/*
 * Gson mapping of one commentary entry: lookup id, display name used for sorting, and the relative
 * path of its HTML file.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class Commentary {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("content")
    public String content;
}
