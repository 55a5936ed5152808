/*
 * Shows the start screen and sets, from the stored user id and premium flag, which account buttons
 * are visible and what colour the bottom bar is. onCreateView keeps the inflated view and calls
 * refresh, which can run again later to apply a changed login state and does nothing before the
 * view exists.
 */
package pl.evrelia.pismoswiete.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.pismoswiete.standard.R;

public class StartFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.start_fragment, container, false);

        refresh();

        return view;
    }

    @Override
    public void refresh() {
        if (view != null) {
            View buttonPremiumVersion = view.findViewById(R.id.buttonPremiumVersion);
            if (buttonPremiumVersion != null) {
                // The premium button shows only for a logged-in user who is not premium.
                buttonPremiumVersion.setVisibility(AppSettings.getUserPremium(getContext()) || !AppSettings.hasUserId(getContext()) ? View.GONE : View.VISIBLE);
            }

            View buttonMyAccount = view.findViewById(R.id.buttonMyAccount);
            if (buttonMyAccount != null) {
                buttonMyAccount.setVisibility(!AppSettings.hasUserId(getContext()) ? View.GONE : View.VISIBLE);
            }

            View bottomBar = view.findViewById(R.id.bottomBar);

            CustomButton loginRegisterButton = (CustomButton) view.findViewById(R.id.buttonLoginRegister);
            CustomButton logoutButton = (CustomButton) view.findViewById(R.id.buttonLogout);

            int backColor;
            // With a user id the bar turns beige and offers logout; without one it is dark blue
            // and offers login or registration.
            if (AppSettings.hasUserId(getContext())) {
                backColor = R.color.beige;

                loginRegisterButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);


            }
            else {
                backColor = R.color.dark_blue;

                loginRegisterButton.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.GONE);
            }

            bottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), backColor));
        }
    }
}
