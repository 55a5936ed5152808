/*
 * Builds the gospel screen. It inflates the layout, colors the root and the web view for night
 * mode, and passes the web view, title and bar views to MainActivity.setupGospel, which fills
 * them. If AppUtils.isNetworkAvailable then reports no network, the activity also shows a
 * network-required error.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class GospelFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        MainActivity activity = (MainActivity)getActivity();

        View v = inflater.inflate(R.layout.gospel_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        CustomWebView webView = (CustomWebView)v.findViewById(R.id.webView);
        webView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        TextView tvTitle = (TextView)v.findViewById(R.id.textTitle);
        RelativeLayout layoutBar = (RelativeLayout)v.findViewById(R.id.layoutBar);
        RelativeLayout layoutSettingsOverlay = (RelativeLayout)v.findViewById(R.id.layoutSettingsOverlay);

        // Setup runs before the network check, so the views are wired even when offline, and the
        // error is shown in addition to them.
        activity.setupGospel(webView, tvTitle, layoutBar, layoutSettingsOverlay);

        // The check runs only once, when the view is created; losing the connection later raises
        // no error here.
        if(!AppUtils.isNetworkAvailable(getContext())){
            activity.showError(getString(R.string.network_required));
        }

        return v;
    }
}
