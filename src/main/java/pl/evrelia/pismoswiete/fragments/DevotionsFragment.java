/*
 * Builds the list screen for one devotion week. The week is looked up in the shared catalog by the
 * "subcategory" argument, and its name is shown as the HTML title. Each devotion becomes a row
 * with its name, its sigl names and a favorite star. Tapping a row passes the devotion's slug to
 * MainActivity.openDevotion, and tapping the star toggles that slug in FavoritesStore. The
 * fragment must be hosted by MainActivity and created with arguments, because onCreateView casts
 * the activity and reads getArguments() without checks.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Devotion;
import pl.evrelia.pismoswiete.content.DevotionWeek;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.FavoritesStore;
import pl.pismoswiete.standard.R;

public class DevotionsFragment extends BaseFragment {
    /**
     * Filled in onCreateView. Both the adapter and the item click listener index into this list,
     * so a row's position always names the same devotion in each of them.
     */
    private List<Devotion> devotions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final MainActivity activity = (MainActivity)getActivity();
        DevotionWeek week = AppUtils.catalog.getDevotions()
            .getWeek(getArguments().getString("subcategory"));

        // Copies the week's devotions into a new list, so later changes to this list do not alter
        // the week object held by the catalog.
        devotions = new ArrayList<>(week.devotions);

        View v = inflater.inflate(R.layout.devotion_subcategories_fragment, container, false);
        // Night mode is read once here for the root background, so switching the setting takes
        // effect only when the view is created again.
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        ((TextView)v.findViewById(R.id.title)).setText(Html.fromHtml(week.name));

        ListView lvDevotions = (ListView)v.findViewById(R.id.listCategories);
        lvDevotions.setAdapter(new BaseAdapter(){

            @Override
            public int getCount(){
                return devotions.size();
            }

            @Override
            public Object getItem(int position){
                return devotions.get(position);
            }

            @Override
            public long getItemId(int position){
                // Every row reports id 0; the click handler finds the devotion by position, never
                // by id.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // A recycled row is reused and only a missing one is inflated; every widget below
                // is rewritten for the current position, so a reused row shows no stale name,
                // sigls or star state.
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.devotion_item, parent, false);
                }

                final Devotion devotion = (Devotion)getItem(position);
                TextView tvName = (TextView)convertView.findViewById(R.id.textName);
                tvName.setText(Html.fromHtml(devotion.name));

                TextView tvSigl = (TextView)convertView.findViewById(R.id.textSigl);
                tvSigl.setText(devotion.getSiglNames());
                tvSigl.setTextColor(ContextCompat.getColor(getContext(),
                    AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));

                final ImageButton button = (ImageButton)convertView.findViewById(R.id.buttonStar);
                // The star state is read from FavoritesStore each time a row is bound, so it
                // reflects favorites changed on other screens whenever the row is drawn again.
                button.setSelected(FavoritesStore.isFavorite(getContext(), devotion.slug));
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // The button's selected flag stands for the current favorite state:
                        // selected removes the slug, unselected adds it, and the flag is flipped
                        // to match. Each bind sets a new listener, so a recycled row acts on the
                        // devotion it now shows.
                        if(button.isSelected()){
                            FavoritesStore.removeFavorite(getContext(), devotion.slug);
                            button.setSelected(false);
                        }else{
                            FavoritesStore.addFavorite(getContext(), devotion.slug);
                            button.setSelected(true);
                        }
                    }
                });


                return convertView;
            }
        });
        lvDevotions.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position maps straight into devotions because the list adds no header rows.
                Devotion devotion = devotions.get(position);
                activity.openDevotion(devotion.slug);
            }
        });

        return v;
    }
}
