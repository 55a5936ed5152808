/*
 * Displays the text of one commentary. The id comes from the "dictionary" argument, and the
 * catalog supplies both the HTML body and the display name for that id. The fragment only inflates
 * the layout, colors it for night mode and collects its widgets. MainActivity.applySettingsPanel
 * then fills the web view and the title bar and wires the settings overlay.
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

public class DictionaryFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        MainActivity activity = (MainActivity)getActivity();
        String dictionaryId = getArguments()
            .getString("dictionary");

        // Both lookups use the same id and finish before inflation, so the activity receives ready
        // strings.
        String html = AppUtils.catalog.lookupText(dictionaryId);
        String dictionaryName = AppUtils.catalog.getCommentaryName(dictionaryId);

        View v = inflater.inflate(R.layout.dictionary_fragment, container, false);
        v.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        CustomWebView webView = (CustomWebView)v.findViewById(R.id.webView);
        // The web view is colored separately from the root so that its own background also follows
        // night mode.
        webView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        TextView tvTitle = (TextView)v.findViewById(R.id.textTitle);
        RelativeLayout layoutBar = (RelativeLayout)v.findViewById(R.id.layoutBar);
        RelativeLayout layoutSettingsOverlay = (RelativeLayout)v.findViewById(R.id.layoutSettingsOverlay);

        // Rendering and settings handling belong to the activity. This overload takes the name and
        // the HTML as strings, while IntroductionFragment passes an Introduction object instead.
        activity.applySettingsPanel(webView, tvTitle, layoutBar, layoutSettingsOverlay, dictionaryName,
            html);

        return v;
    }
}
