/*
 * Shows one devotion, chosen by the slug in the "devotion" argument, with a favourite toggle. At
 * creation the favourite button's selected state is set from FavoritesStore, and each tap updates
 * both the store and the button. The web view, title, bar and settings overlay are passed with the
 * devotion to the activity's applySettingsPanel, which displays and wires them.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Devotion;
import pl.evrelia.pismoswiete.content.DevotionStore;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.FavoritesStore;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class DevotionFragment extends BaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity)getActivity();
        DevotionStore store = AppUtils.catalog.getDevotions();

        final String slug = getArguments().getString("devotion");

        // Looked up once per view creation and handed unchanged to the activity below.
        Devotion devotion = store.getDevotion(slug);

        View view = inflater.inflate(R.layout.devotion_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        final ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
        // A tap checks only the button's selected state to choose between removing and adding, so
        // that state is seeded from the store here.
        favoriteButton.setSelected(FavoritesStore.isFavorite(getContext(), slug));
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favoriteButton.isSelected()) {
                    FavoritesStore.removeFavorite(getContext(), slug);
                    favoriteButton.setSelected(false);
                }
                else {
                    FavoritesStore.addFavorite(getContext(), slug);
                    favoriteButton.setSelected(true);
                }
            }
        });

        CustomWebView devotionWebView = (CustomWebView)view.findViewById(R.id.webView);
        devotionWebView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        activity.applySettingsPanel(devotionWebView,
                (TextView)view.findViewById(R.id.textTitle),
                (RelativeLayout)view.findViewById(R.id.layoutBar),
                (RelativeLayout)view.findViewById(R.id.layoutSettingsOverlay),
                devotion);

        return view;
    }
}
