/*
 * Shows the books of one testament as tappable items and asks the activity to open the tapped
 * book. The testament index comes from the arguments set by newInstance. refresh clears and
 * rebuilds the grid from the catalog: a one-column list of full names when the activity reports
 * premium, otherwise a four-column grid of book ids.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class TomesFragment extends BaseFragment {

    private int testament;
    private View view;
    /**
     * Stored so refresh can inflate items when it runs again after onCreateView.
     */
    private LayoutInflater inflater;

    public static TomesFragment newInstance(int testament) {

        Bundle args = new Bundle();
        args.putInt("testament", testament);

        TomesFragment fragment = new TomesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        testament = getArguments().getInt("testament");
        view = inflater.inflate(R.layout.tomes_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        refresh();
        return view;
    }

    @Override
    public void refresh() {
        if(view == null) return;
        final MainActivity activity = (MainActivity)getActivity();
        GridLayout grid = (GridLayout)view.findViewById(R.id.gridTomes);
        int padding = getResources().getDimensionPixelSize(R.dimen.testament_grid_margin);
        boolean isPremium = activity.isPremium();

        ImageButton listButton = (ImageButton)view.findViewById(R.id.buttonListMode);
        listButton.setImageResource(isPremium ? R.drawable.index : R.drawable.list);

        // Removing the old items first keeps repeated refreshes from adding duplicates.
        grid.removeAllViews();
        grid.setColumnCount(isPremium ? 1 : 4);
        TextView label = (TextView)view.findViewById(R.id.title);
        // Index 0 gets the old-testament title, and any other value gets the new-testament title.
        String title = getString(testament == 0 ?
                R.string.old_testament : R.string.new_testament);
        label.setText(title);

        // The testament index is used unchecked, so it must exist in the loaded catalog.
        Book[] books = AppUtils.catalog.getTestaments()[testament].getBooks();

        for(int i = 0; i < books.length; i++){
            View optionView = inflater.inflate(isPremium ?
                    R.layout.index_tome_list_item : R.layout.index_tome_grid_item, null, false);
            TextView item = (TextView)optionView.findViewById(R.id.textItem);
            item.setText(isPremium ? books[i].getName() : books[i].getId());
            GridLayout.LayoutParams param =new GridLayout.LayoutParams();
            // Zero width with weight 1 makes the cells share each row equally among the columns.
            param.width = 0;// Width
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);

            param.setMargins(padding, padding, padding, padding);
            optionView.setLayoutParams(param);
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the book with -1 passed in the chapter position instead of a chapter
                    // index.
                    activity.goToVerse(testament, index, -1);
                }
            });
            grid.addView(optionView);
        }
    }
}
