/*
 * Gson mapping of one week within a month, with its order, slug, name and the list of devotions it
 * holds.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DevotionWeek {
    @SerializedName("sequence")
    public int sequence;

    @SerializedName("slug")
    public String slug;

    @SerializedName("name")
    public String name;

    @SerializedName("devotions")
    public List<Devotion> devotions;
}
