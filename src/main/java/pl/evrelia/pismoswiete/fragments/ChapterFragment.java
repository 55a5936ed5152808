/*
 * Hosts the chapter reader: the layout's web view, title, bar and settings overlay are handed to
 * the activity's setUpReader, which fills and wires them. The inflated root is kept in a field so
 * refresh can bind the same views again, and onCreateView calls refresh once after inflating.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class ChapterFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.chapter_fragment, container, false);
        refresh();
        return view;
    }

    @Override
    public void refresh() {
        // Before onCreateView has stored the root, refresh does nothing.
        if(view == null) return;
        final MainActivity activity = (MainActivity)getActivity();
        CustomWebView chapterWebView = (CustomWebView)view.findViewById(R.id.webView);
        chapterWebView.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        activity.setUpReader(chapterWebView,
                (TextView)view.findViewById(R.id.textChapterTitle),
                (RelativeLayout)view.findViewById(R.id.layoutBar),
                (RelativeLayout)view.findViewById(R.id.layoutSettingsOverlay));

        view.findViewById(R.id.buttonMenu).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Menu-button touches are also fed to the activity's swipe handler. Returning
                // false leaves the event unconsumed, so the button's normal touch and click
                // handling still runs.
                activity.handleSwipe(event, false, false);
                return false;
            }
        });
    }
}
