/*
 * Builds the liturgy screen. It inflates the layout, colors the root and the web view for night
 * mode, and passes the web view, title and bar views to MainActivity.setupLiturgy, which fills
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

public class LiturgyFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        MainActivity activity = (MainActivity)getActivity();

        View v = inflater.inflate(R.layout.liturgy_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        CustomWebView webView = (CustomWebView)v.findViewById(R.id.webView);
        webView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        TextView tvTitle = (TextView)v.findViewById(R.id.textTitle);
        RelativeLayout layoutBar = (RelativeLayout)v.findViewById(R.id.layoutBar);
        RelativeLayout layoutSettingsOverlay = (RelativeLayout)v.findViewById(R.id.layoutSettingsOverlay);

        // Setup runs first and unconditionally, so the views are wired even when offline, and the
        // error message comes in addition to them.
        activity.setupLiturgy(webView, tvTitle, layoutBar, layoutSettingsOverlay);

        // The network is checked only once, when the view is created; a connection lost later
        // raises no error from here.
        if(!AppUtils.isNetworkAvailable(getContext())){
            activity.showError(getString(R.string.network_required));
        }

        return v;
    }
}
