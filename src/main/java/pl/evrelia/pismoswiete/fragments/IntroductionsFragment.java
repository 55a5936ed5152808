/*
 * Lists every introduction from the catalog's IntroductionStore as a row showing its title, in the
 * order the store returns them. Tapping a row passes that introduction's path to
 * MainActivity.showIntroduction, which opens it. The adapter and the click listener share the
 * introductions field, so a row's position means the same entry in both.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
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
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Introduction;
import pl.evrelia.pismoswiete.content.IntroductionStore;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class IntroductionsFragment extends BaseFragment {
    /**
     * Filled in onCreateView from the store's array; both the adapter and the click listener index
     * into it by position.
     */
    private List<Introduction> introductions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final MainActivity activity = (MainActivity)getActivity();
        final IntroductionStore introductionStore = AppUtils.catalog.getIntroductions();

        // getIntroductions returns an array. Arrays.asList wraps it as a fixed-size list, and the
        // ArrayList copy makes the list resizable and separate from the store's array, keeping the
        // same order.
        introductions = new ArrayList<>(Arrays.asList(introductionStore.getIntroductions()));

        View v = inflater.inflate(R.layout.introductions_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        ListView lvIntroductions = (ListView)v.findViewById(R.id.listIntroductions);
        lvIntroductions.setAdapter(new BaseAdapter(){

            @Override
            public int getCount(){
                return introductions.size();
            }

            @Override
            public Object getItem(int position){
                return introductions.get(position);
            }

            @Override
            public long getItemId(int position){
                // All rows report id 0; selection uses the position only.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // Only a missing row is inflated. The title and color below are set on every bind,
                // so a recycled row never shows an earlier entry.
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.introduction_item, parent, false);
                }

                Introduction item = (Introduction)getItem(position);
                TextView tv = (TextView)convertView.findViewById(R.id.textName);
                // The title is set as plain text, without HTML parsing.
                tv.setText(item.title);
                tv.setTextColor(ContextCompat.getColor(getContext(),
                    AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));

                return convertView;
            }
        });
        lvIntroductions.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position matches the adapter's index because the list has no header rows, so
                // this is the introduction the user tapped.
                Introduction introduction = introductions.get(position);
                activity.showIntroduction(introduction.path);
            }
        });

        return v;
    }
}
