/*
 * Lists the weeks of one devotion month. The month is looked up in the catalog by the "category"
 * argument, its weeks are copied and sorted in ascending sequence order, and the month name is
 * shown as the HTML title. Each week becomes a row with its HTML name. Tapping a row passes that
 * week's slug to MainActivity.openSubcategory.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.DevotionMonth;
import pl.evrelia.pismoswiete.content.DevotionWeek;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class SubcategoriesFragment extends BaseFragment {
    /**
     * The sorted copy of the month's weeks. The adapter and the click listener both read it, so
     * positions agree between them.
     */
    private List<DevotionWeek> subcategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final MainActivity activity = (MainActivity)getActivity();
        DevotionMonth category = AppUtils.catalog.getDevotions()
            .getMonth(getArguments().getString("category"));

        // Sorting a copy leaves the order of the month's own list unchanged.
        subcategories = new ArrayList<>(category.weeks);
        Collections.sort(subcategories, new Comparator<DevotionWeek>(){
            public int compareWeeks(DevotionWeek a, DevotionWeek b){
                // A three-way compare without subtraction, so no overflow can occur. Sequences 3,
                // 1, 2 sort to 1, 2, 3, and weeks with equal sequence keep their original relative
                // order because Collections.sort is stable.
                return a.sequence < b.sequence ? -1 : a.sequence == b.sequence ? 0 : 1;
            }

            @Override
            public int compare(DevotionWeek a, DevotionWeek b){
                return compareWeeks(a, b);
            }
        });

        View v = inflater.inflate(R.layout.devotion_subcategories_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        ((TextView)v.findViewById(R.id.title)).setText(Html.fromHtml(category.name));

        ListView lvSubcategories = (ListView)v.findViewById(R.id.listCategories);
        lvSubcategories.setAdapter(new BaseAdapter(){

            @Override
            public int getCount(){
                return subcategories.size();
            }

            @Override
            public Object getItem(int position){
                return subcategories.get(position);
            }

            @Override
            public long getItemId(int position){
                // Ids are unused; the click handler reads the week by position.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // Only a missing row is inflated. The name and color below are set on every bind,
                // so a reused row shows the current week.
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.devotion_category_item, parent, false);
                }

                DevotionWeek week = (DevotionWeek)getItem(position);
                TextView tv = (TextView)convertView.findViewById(R.id.textName);
                // Week names are parsed as HTML, as the month title is, so markup in names renders
                // instead of showing as raw tags.
                tv.setText(Html.fromHtml(week.name));
                tv.setTextColor(ContextCompat.getColor(getContext(),
                    AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));

                return convertView;
            }
        });
        lvSubcategories.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position indexes the sorted list, so the slug passed on belongs to the row
                // the user saw.
                DevotionWeek week = subcategories.get(position);
                activity.openSubcategory(week.slug);
            }
        });

        return v;
    }
}
