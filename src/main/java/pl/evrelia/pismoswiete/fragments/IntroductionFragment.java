/*
 * Shows a single introduction. The path comes from the "introduction" argument and is resolved to
 * an Introduction through the catalog's introduction store. The fragment inflates the layout,
 * colors the root and the web view for night mode, and hands the widgets and the Introduction to
 * MainActivity.applySettingsPanel, which renders the content and wires the settings overlay.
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
import pl.evrelia.pismoswiete.content.Introduction;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class IntroductionFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        MainActivity activity = (MainActivity)getActivity();
        String path = getArguments().getString("introduction");
        // The lookup happens before inflation and its result is passed on unchecked; what
        // applySettingsPanel does with a missing entry is up to the activity.
        Introduction introduction = AppUtils.catalog.getIntroductions()
            .getIntroduction(path);

        View v = inflater.inflate(R.layout.introduction_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        CustomWebView webView = (CustomWebView)v.findViewById(R.id.webView);
        // The web view's own background is set to match the root, so the area behind the content
        // also follows night mode.
        webView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        TextView tvTitle = (TextView)v.findViewById(R.id.textTitle);
        RelativeLayout layoutBar = (RelativeLayout)v.findViewById(R.id.layoutBar);
        RelativeLayout layoutSettingsOverlay = (RelativeLayout)v.findViewById(R.id.layoutSettingsOverlay);

        // Passing the Introduction object selects the applySettingsPanel overload that takes it,
        // unlike DictionaryFragment, which passes a name and HTML strings.
        activity.applySettingsPanel(webView, tvTitle, layoutBar, layoutSettingsOverlay,
            introduction);

        return v;
    }
}
