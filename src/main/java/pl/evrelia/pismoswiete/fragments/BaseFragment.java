package pl.evrelia.pismoswiete.fragments;

import androidx.fragment.app.Fragment;

/**
 * Common base type, so that any of these fragments can be refreshed through one call.
 */
public class BaseFragment extends Fragment {

    // Redraws the content; overridden by fragments that can refresh their views.
    public void refresh() {

    }

}
