/*
 * Gson mapping of one entry in the book list file: identity, display names, ordering sequence,
 * testament flag, the path of the book's chapter list and a comment id that is 0 when absent.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class BookInfo {
    @SerializedName("id")
    public String id;

    @SerializedName("sigl")
    public String sigl;

    @SerializedName("name")
    public String name;

    @SerializedName("sequence")
    public int sequence;

    @SerializedName("newTestament")
    public boolean newTestament;

    @SerializedName("tome")
    public String tome;

    @SerializedName("commentId")
    public int commentId;
}
