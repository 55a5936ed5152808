/*
 * Gson mapping of a sigl attached to a devotion, carrying only its display name.
 */
package pl.evrelia.pismoswiete.content;

import com.google.gson.annotations.SerializedName;

public class DevotionSigl {
    @SerializedName("name")
    public String name;
}
