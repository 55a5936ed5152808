/*
 * Lists the devotions the user has starred. Slugs are read from FavoritesStore, each is resolved
 * through the catalog's getDevotion, and the results are sorted by name. Each row shows the name,
 * the comma-joined sigl names and a star that starts selected. Tapping the star removes the slug
 * from the store and the row from the list, then refreshes the adapter. Tapping a row opens the
 * devotion through MainActivity.openDevotion. The list is built once in onCreateView, so favorites
 * added elsewhere appear only when the view is created again.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Devotion;
import pl.evrelia.pismoswiete.content.DevotionSigl;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.FavoritesStore;
import pl.pismoswiete.standard.R;

public class FavoritesFragment extends BaseFragment {
    /**
     * An in-memory mirror of the stored favorites. The adapter and the click listener index into
     * it, and the star handler removes from both this list and the store so the two stay in step.
     */
    private List<Devotion> favorites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final MainActivity activity = (MainActivity)getActivity();

        List<String> favoritePaths = FavoritesStore.getFavorites(getContext());
        this.favorites = new ArrayList<>();
        // Each stored path is resolved through the catalog, and the result is added as returned.
        // The store's order is then replaced by the sort below.
        for(String path : favoritePaths){
            Devotion devotion = AppUtils.catalog.getDevotions()
                .getDevotion(path);

            this.favorites.add(devotion);
        }

        // String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zeal" sorts
        // before "apple", and letters outside A to Z, such as Polish "Ł" (U+0141), sort after "z".
        Collections.sort(this.favorites, new Comparator<Devotion>(){
            private int compareNames(Devotion a, Devotion b){
                return a.name.compareTo(b.name);
            }

            @Override
            public int compare(Devotion a, Devotion b){
                return compareNames(a, b);
            }
        });

        View v = inflater.inflate(R.layout.favorites_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        final ListView lvFavorites = (ListView)v.findViewById(R.id.listCategories);
        lvFavorites.setAdapter(new BaseAdapter(){

            @Override
            public int getCount(){
                return favorites.size();
            }

            @Override
            public Object getItem(int position){
                return favorites.get(position);
            }

            @Override
            public long getItemId(int position){
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.devotion_item, parent, false);
                }

                final Devotion item = (Devotion)getItem(position);
                TextView tvName = (TextView)convertView.findViewById(R.id.textName);
                // The name is set as plain text here, whereas DevotionsFragment passes names
                // through Html.fromHtml.
                tvName.setText(item.name);

                // The separator is added only once the buffer holds text, so sigls [A, B, C] give
                // "A, B, C". A null sigls list leaves the text empty, and a recycled row is still
                // overwritten.
                StringBuffer sigls = new StringBuffer();
                if(item.sigls != null){
                    for(DevotionSigl sigl : item.sigls){
                        if(sigls.length() > 0){
                            sigls.append(", ");
                        }

                        sigls.append(sigl.name);
                    }
                }

                TextView tvSigl = (TextView)convertView.findViewById(R.id.textSigl);
                tvSigl.setText(sigls.toString());
                tvSigl.setTextColor(ContextCompat.getColor(getContext(),
                    AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));

                ImageButton button = (ImageButton)convertView.findViewById(R.id.buttonStar);
                // Every row on this screen is a favorite, so the star is always drawn selected.
                button.setSelected(true);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // The store is updated first, then the item is removed from the list by
                        // equals, which drops the first match, and the adapter is notified so the
                        // row disappears at once.
                        FavoritesStore.removeFavorite(getContext(), item.slug);
                        favorites.remove(item);
                        ((BaseAdapter)lvFavorites.getAdapter()).notifyDataSetChanged();
                    }
                });

                return convertView;
            }
        });
        lvFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position indexes the same sorted list the adapter draws from, so it reflects
                // any removals made so far.
                Devotion devotion = favorites.get(position);
                activity.openDevotion(devotion.slug);
            }
        });

        return v;
    }
}
