/*
 * Shows the bundled about page. It inflates the layout and paints the root and its web view black
 * or white according to the night-mode setting. It then reads an HTML asset as UTF-8 text and
 * loads it into the web view.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import pl.evrelia.pismoswiete.data.AppSettings;
import pl.pismoswiete.standard.R;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        rootView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        WebView view = (WebView) rootView.findViewById(R.id.webView);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        try {
            InputStream is = getContext().getAssets().open("O_aplikacji.html");

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String inputLine;
            StringBuffer stringBuffer = new StringBuffer();
            // readLine strips the line terminators, so the lines are joined with no newlines
            // between them.
            while ((inputLine = reader.readLine()) != null){
                stringBuffer.append(inputLine);
            }
            reader.close();
            String htmlData = stringBuffer.toString();

            // The asset base URL makes relative links and images in the page resolve against the
            // app's assets folder.
            view.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", "");
        } catch (Exception e) {
            // Any read or load error is only printed, and the fragment still returns its view with
            // an empty web view.
            e.printStackTrace();
        }

        return rootView;
    }
}
