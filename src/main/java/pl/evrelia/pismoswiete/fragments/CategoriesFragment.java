/*
 * Lists the devotion months ordered by their sequence number and opens a month by its slug when
 * tapped. Each onCreateView rebuilds the list from the catalog's DevotionStore and sorts it. The
 * adapter and the click handler both read that field, so a tapped position always matches the row
 * shown.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.DevotionMonth;
import pl.evrelia.pismoswiete.content.DevotionStore;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class CategoriesFragment extends BaseFragment {

    private List<DevotionMonth> categories;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity)getActivity();
        DevotionStore store = AppUtils.catalog.getDevotions();
        // Copying into a new ArrayList means sorting reorders this list only, not the store's
        // array.
        categories = new ArrayList<>(Arrays.asList(store.getMonths()));

        Collections.sort(categories, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                DevotionMonth category1 = (DevotionMonth)o1;
                DevotionMonth category2 = (DevotionMonth)o2;
                // Sorts in ascending order of sequence; equal sequences return 0 and keep their
                // store order because Collections.sort is stable. E.g. sequences 3, 1, 2 display
                // as 1, 2, 3.
                return category1.sequence < category2.sequence ?
                        -1 : category1.sequence == category2.sequence ? 0 : 1;
            }
        });

        View view = inflater.inflate(R.layout.devotion_categories_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        ListView listView = (ListView) view.findViewById(R.id.listCategories);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public Object getItem(int position) {
                return categories.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated only when no recycled view is supplied.
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.devotion_category_item, parent, false);
                }
                DevotionMonth item = (DevotionMonth)getItem(position);
                TextView nameTView = (TextView) convertView.findViewById(R.id.textName);
                // The name is parsed as HTML, so markup in it is rendered and entities are decoded
                // instead of being shown as raw text.
                nameTView.setText(Html.fromHtml(item.name));
                // The colour is reapplied on every bind, so recycled rows follow the current
                // night-mode setting.
                nameTView.setTextColor(ContextCompat.getColor(
                        getContext(), AppSettings.getNightMode(getContext()) ? R.color.white :R.color.blue));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DevotionMonth category = categories.get(position);
                // The activity navigates by the month's slug rather than its list position.
                activity.openCategory(category.slug);
            }
        });

        return view;
    }
}
