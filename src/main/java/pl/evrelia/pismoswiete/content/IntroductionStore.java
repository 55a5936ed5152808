/*
 * Loads all introductions from one JSON file, keeping them in file order and indexing them by
 * path. Both getters hand out the same objects, so content cached through one is seen through the
 * other.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class IntroductionStore {
    private Introduction[] introductions;
    private HashMap<String, Introduction> byPath;

    public IntroductionStore(Context context) {
        Gson gson = new Gson();

        String content = DatabaseHelper.getFileContent(AppUtils.getIntroductionsFileName(context));
        introductions = gson.fromJson(content, Introduction[].class);
        byPath = new HashMap<String, Introduction>();
        // When paths repeat, the map keeps the last entry; an entry without a path is stored under
        // the null key.
        for(Introduction introduction : introductions) {
            byPath.put(introduction.path, introduction);
        }
    }

    public Introduction getIntroduction(String path) {
        return byPath.get(path);
    }

    public Introduction[] getIntroductions() {
        return introductions;
    }
}
