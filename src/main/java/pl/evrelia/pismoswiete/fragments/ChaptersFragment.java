/*
 * Shows the chapters of one book as tappable items and asks the activity to open the tapped
 * chapter. The testament and book indexes are stored as arguments by newInstance and read back in
 * onCreateView. refresh clears and rebuilds the grid from the catalog, as a one-column list when
 * the activity reports premium and as a four-column grid otherwise.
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
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class ChaptersFragment extends BaseFragment {

    private int testament;
    private int tome;
    private LayoutInflater inflater;
    private View view;

    /**
     * onCreateView reads both indexes from the arguments set here, so instances are meant to come
     * from this factory.
     */
    public static ChaptersFragment newInstance(int testament, int tome) {

        Bundle args = new Bundle();
        args.putInt("testament", testament);
        args.putInt("tome", tome);

        ChaptersFragment fragment = new ChaptersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept because refresh inflates item views, including on calls after onCreateView has
        // returned.
        this.inflater = inflater;

        Bundle args = getArguments();
        testament = args.getInt("testament");
        tome = args.getInt("tome");

        view = inflater.inflate(R.layout.chapters_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        refresh();
        return view;
    }

    @Override
    public void refresh() {
        if(view == null) return;
        final MainActivity activity = (MainActivity)getActivity();
        GridLayout grid = (GridLayout)view.findViewById(R.id.gridChapters);
        int padding = getResources().getDimensionPixelSize(R.dimen.testament_grid_margin);
        boolean isPremium = activity.isPremium();

        ImageButton listButton = (ImageButton)view.findViewById(R.id.buttonListMode);
        listButton.setImageResource(isPremium ? R.drawable.index : R.drawable.list);

        // Clearing the grid first lets refresh run repeatedly without stacking duplicate items.
        grid.removeAllViews();
        grid.setColumnCount(isPremium ? 1 : 4);

        // The indexes are used unchecked, so they must address an existing testament and book in
        // the loaded catalog.
        Book book = AppUtils.catalog.getTestaments()[testament].getBooks()[tome];
        TextView label = (TextView)view.findViewById(R.id.title);
        label.setText(book.getName());

        Chapter[] chapters = book.getChapters();

        for(int i = 0; i < chapters.length; i++){
            View optionView = inflater.inflate(isPremium ?
                    R.layout.index_list_item : R.layout.index_grid_item, null, false);
            TextView item = (TextView)optionView.findViewById(R.id.textItem);
            item.setBackgroundResource(AppSettings.getNightMode(getContext()) ?
                    R.drawable.red_frame_night : R.drawable.red_frame);
            // List mode labels each item with the "chapter" string plus the title; grid mode shows
            // the bare title.
            item.setText(isPremium ? String.format("%s %s",
                    getString(R.string.chapter), chapters[i].getTitle()) : chapters[i].getTitle());
            GridLayout.LayoutParams param =new GridLayout.LayoutParams();
            // Zero width with weight 1 makes the cells share each row equally, e.g. four equal
            // columns in grid mode.
            param.width = 0;// Width
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);

            param.setMargins(padding, padding, padding, padding);
            optionView.setLayoutParams(param);
            // Copies the loop counter into a final local so each listener captures its own chapter
            // index.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goToVerse(testament, tome, index);
                }
            });
            grid.addView(optionView);
        }
    }
}
