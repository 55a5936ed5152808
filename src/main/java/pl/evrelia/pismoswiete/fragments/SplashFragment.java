/*
 * Inflates the splash layout and paints its background black in night mode and white otherwise.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.evrelia.pismoswiete.data.AppSettings;
import pl.pismoswiete.standard.R;

public class SplashFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_fragment, container, false);

        int backColor = AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE;

        view.setBackgroundColor(backColor);

        return view;
    }
}
