/*
 * Loads the devotion tree of months, weeks and devotions from one JSON file and indexes each level
 * by slug. The constructor walks every month, its weeks and their devotions once. After that, each
 * lookup is a plain map read that returns null for an unknown slug.
 */
package pl.evrelia.pismoswiete.content;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;

import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class DevotionStore {
    private DevotionMonth[] months;
    private HashMap<String, DevotionMonth> monthsBySlug;
    private HashMap<String, DevotionWeek> weeksBySlug;
    private HashMap<String, Devotion> devotionsBySlug;


    public DevotionStore(Context context) {
        Gson gson = new Gson();

        String content = DatabaseHelper.getFileContent(AppUtils.getMsbFileName(context));
        months = gson.fromJson(content, DevotionMonth[].class);
        monthsBySlug = new HashMap<String, DevotionMonth>();
        weeksBySlug = new HashMap<String, DevotionWeek>();
        devotionsBySlug = new HashMap<String, Devotion>();
        // Each level has its own index, so a slug repeated within one level keeps the last object
        // read, while a month and a week may share a slug without clashing.
        for(DevotionMonth month : months) {
            monthsBySlug.put(month.slug, month);
            for (DevotionWeek week : month.weeks) {
                weeksBySlug.put(week.slug, week);
                for (Devotion devotion : week.devotions) {
                    devotionsBySlug.put(devotion.slug, devotion);
                }
            }
        }
    }

    public DevotionMonth getMonth(String slug) {
        return monthsBySlug.get(slug);
    }

    public DevotionWeek getWeek(String slug) {
        return weeksBySlug.get(slug);
    }

    public Devotion getDevotion(String slug) {
        return devotionsBySlug.get(slug);
    }

    /**
     * Returns the array in file order, not a copy.
     */
    public DevotionMonth[] getMonths() {
        return months;
    }
}
