/*
 * Gson mapping of one introduction with its title and path; the HTML is read from the
 * introductions directory on the first request and cached after that.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class Introduction {
    @SerializedName("title")
    public String title;

    @SerializedName("path")
    public String path;

    private String content;

    public String getContent() {
        // A null path or a failed read leaves content null, so the read is tried again on the next
        // call.
        if (content == null) {
            if (path != null) {
                content = DatabaseHelper.getFileContent("introductions/" + path);
                System.out.println("READ INTRODUCTION CONTENT " + path);

            }
        }
        return content;
    }
}
