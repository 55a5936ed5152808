/*
 * Gson-mapped record of an id, a sigl location and content text, whose equality depends only on
 * the sigl.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class Annotation {
    @SerializedName("id")
    public int id;

    @SerializedName("sigl")
    public Sigl sigl;

    @SerializedName("content")
    public String content;

    @Override
    public boolean equals(Object other) {
        // Two annotations are equal only when both have a non-null sigl and those sigls are equal;
        // id and content are ignored, and a null sigl on either side makes them unequal.
        Annotation annotation = other instanceof Annotation ? (Annotation)other : null;
        return sigl != null && annotation != null && annotation.sigl != null ? this.sigl.equals(annotation.sigl) : false;
    }
}
