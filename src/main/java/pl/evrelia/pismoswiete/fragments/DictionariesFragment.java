/*
 * Shows a searchable list of the catalog's commentaries. allDictionaries keeps the full catalog
 * list, and shownDictionaries holds the subset that matches the search text; the adapter and the
 * click listener both read it. Each edit of the search field rebuilds that subset with a
 * case-insensitive substring match and notifies the adapter. The clear button empties the field,
 * which runs the same filtering. Tapping a row passes that commentary's id to
 * MainActivity.showDictionary.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Commentary;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class DictionariesFragment extends BaseFragment {
    private EditText searchField;
    private ImageButton clearButton;
    /**
     * This is the catalog's own list, not a copy. Filtering only reads it and always builds new
     * lists, so it is never modified here.
     */
    private List<Commentary> allDictionaries;
    /**
     * This starts as the same object as allDictionaries, and each search replaces the reference
     * rather than editing the list in place.
     */
    private List<Commentary> shownDictionaries;

    /**
     * The clear button is visible only while the field holds text. INVISIBLE keeps the button's
     * space in the layout, so the search field does not shift when it appears. Both fields must
     * already be assigned before this is called.
     */
    private void updateClearButton(){
        clearButton.setVisibility(searchField.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final MainActivity activity = (MainActivity)getActivity();
        allDictionaries = AppUtils.catalog.getCommentaries().getCommentaries();
        shownDictionaries = allDictionaries;

        View v = inflater.inflate(R.layout.dictionaries_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        ListView lvDictionaries = (ListView)v.findViewById(R.id.listDictionaries);

        // The adapter is final so the TextWatcher can notify it. Every getCount and getItem call
        // reads the shownDictionaries field afresh, so swapping the field's reference is enough to
        // change what is shown.
        final BaseAdapter adapter = new BaseAdapter(){

            @Override
            public int getCount(){
                return shownDictionaries.size();
            }

            @Override
            public Object getItem(int i){
                return shownDictionaries.get(i);
            }

            @Override
            public long getItemId(int i){
                // Ids are unused; the click handler looks entries up by position.
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup){
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.dictionary_item, viewGroup, false);
                }

                Commentary dictionary = (Commentary)getItem(i);
                TextView tvName = (TextView)convertView.findViewById(R.id.textName);
                tvName.setText(dictionary.name);
                tvName.setTextColor(ContextCompat.getColor(getContext(),
                    AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));

                return convertView;
            }
        };

        lvDictionaries.setAdapter(adapter);
        lvDictionaries.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The position is resolved against the filtered list, which matches what the
                // adapter displayed, not against the full list.
                Commentary dictionary = shownDictionaries.get(position);
                activity.showDictionary(dictionary.id);
            }
        });

        // These listeners reference searchField, which is assigned a few lines below; that works
        // because a click can only arrive after onCreateView has returned.
        clearButton = (ImageButton)v.findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Setting empty text fires afterTextChanged, which restores the full list and
                // updates the button; the explicit call repeats the visibility update.
                searchField.setText("");
                updateClearButton();
            }
        });

        searchField = (EditText)v.findViewById(R.id.editSearch);

        View searchBar = v.findViewById(R.id.searchBar);
        searchBar.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        // consume clicks on the search bar
        searchBar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){}
        });

        searchField.setTextColor(ContextCompat.getColor(getContext(),
            AppSettings.getNightMode(getContext()) ? R.color.white : R.color.dark_blue));
        searchField.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}

            @Override
            public void afterTextChanged(Editable s){
                // An empty query matches every name, since contains("") is true, so clearing the
                // field brings back the full list. For example, "LEX" becomes "lex" and matches a
                // name such as "Biblical Lexicon".
                updateClearButton();

                // toLowerCase uses the default locale, both here and on each name, so the query
                // and the names are folded the same way.
                String query = s.toString()
                    .toLowerCase();

                // This local variable shadows the field. A fresh list is built on each edit and
                // then published through the qualified assignment below.
                List<Commentary> shownDictionaries = new ArrayList<>();
                for(Commentary dictionary : allDictionaries){
                    if(dictionary.name.toLowerCase().contains(query)){
                        shownDictionaries.add(dictionary);
                    }
                }

                DictionariesFragment.this.shownDictionaries = shownDictionaries;
                adapter.notifyDataSetChanged();
            }
        });

        // Focus goes to the search field so that typed text lands there straight away.
        searchField.requestFocus();

        return v;
    }
}
