/*
 * Gson mapping of one month of devotions; its weeks come from the JSON key categories, and each
 * week holds the devotions themselves.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DevotionMonth {
    @SerializedName("sequence")
    public int sequence;

    @SerializedName("slug")
    public String slug;

    @SerializedName("name")
    public String name;

    @SerializedName("categories")
    public List<DevotionWeek> weeks;
}
