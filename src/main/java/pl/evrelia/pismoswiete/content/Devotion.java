/*
 * Gson mapping of one devotion with its slug, name, file path and related sigls; the HTML body is
 * read from the devotions directory on the first request and then cached.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class Devotion {
    @SerializedName("slug")
    public String slug;

    @SerializedName("name")
    public String name;

    @SerializedName("path")
    public String path;

    @SerializedName("sigls")
    public List<DevotionSigl> sigls;

    private String content;

    public String getContent() {
        // A null path or a failed read leaves content null, so the read is tried again on the next
        // call.
        if (content == null) {
            if (path != null) {
                content = DatabaseHelper.getFileContent("devotions/" + path);
                System.out.println("READ DEVOTION CONTENT " + slug);
            }
        }
        return content;
    }

    /**
     * Joins sigl names with a comma and a space, e.g. [A, B] gives "A, B"; with no sigls it
     * returns an empty string.
     */
    public String getSiglNames()
    {
        StringBuffer sb = new StringBuffer();
        if (sigls != null) {
            for (DevotionSigl devotionSigl : sigls) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(devotionSigl.name);
            }
        }
        return sb.toString();
    }
}
