/*
 * Builds the testament chooser from the catalog, as a two-column grid with short labels or, when
 * the activity reports premium, a one-column list with full names. refresh rebuilds every cell
 * each time it runs, and a click on a cell's text asks the activity to open the page with that
 * testament's index.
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
import pl.evrelia.pismoswiete.content.Testament;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.pismoswiete.standard.R;

public class TestamentsFragment extends BaseFragment {

    /**
     * Kept so that refresh can rebuild the grid after onCreateView returns.
     */
    private View view;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.testaments_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        refresh();

        return view;
    }

    @Override
    public void refresh() {
        if (view != null) {

            final MainActivity activity = (MainActivity) getActivity();
            GridLayout gridTestamentsView = (GridLayout) view.findViewById(R.id.gridTestaments);
            // The mode follows premium status only; the button shows the index icon in list mode
            // and the list icon otherwise.
            boolean listMode = activity.isPremium();

            ImageButton buttonListMode = (ImageButton) view.findViewById(R.id.buttonListMode);
            buttonListMode.setImageResource(listMode ? R.drawable.index : R.drawable.list);

            Testament[] testaments = AppUtils.catalog.getTestaments();

            int margin = getResources().getDimensionPixelSize(R.dimen.testament_grid_margin);

            // Cleared first so repeated refresh calls do not add a second set of cells.
            gridTestamentsView.removeAllViews();
            gridTestamentsView.setColumnCount(listMode ? 1 : 2);

            for (int i = 0; i < testaments.length; i++) {
                // Inflated without a parent, so the layout params are set by hand below.
                View childView = inflater.inflate(listMode ? R.layout.testament_list_item : R.layout.testament_grid_item, null, false);
                TextView textItem = (TextView) childView.findViewById(R.id.textItem);
                int resid;
                // The first testament gets the old-testament string and every other one the
                // new-testament string; list mode uses long names and grid mode short ones.
                if (listMode) {
                    resid = i == 0 ? R.string.old_testament : R.string.new_testament;
                }
                else {
                    resid = i == 0 ? R.string.ot : R.string.nt;
                }
                textItem.setText(getString(resid));

                // Equal-width columns: zero width with a weighted column spec.
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.width = 0;
                // GridLayout.UNDEFINED lets GridLayout place each child in the next free column.
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);

                layoutParams.setMargins(margin, margin, margin, margin);
                childView.setLayoutParams(layoutParams);

                // The loop index is copied to a final variable so each listener opens the page of
                // the testament it was built for.
                final int page = i;
                textItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.openPage(page);
                    }
                });

                gridTestamentsView.addView(childView);
            }

            view.requestLayout();
        }
    }
}
