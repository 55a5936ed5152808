/*
 * Shows the stored account's login name and last login time, both read from AppSettings when the
 * view is inflated. A "google" or "facebook" account type replaces the login with a fixed label;
 * any other non-null type shows the stored login.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.views.CustomTextView;
import pl.pismoswiete.standard.R;

public class MyAccountFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.my_account_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        CustomTextView emailTV = (CustomTextView) view.findViewById(R.id.valueEmail);
        String accountType = AppSettings.getUserAccountType(getContext());
        // With no stored account type, the email field is left as the layout sets it.
        if (accountType != null) {
            String email = AppSettings.getUserLogin(getContext());
            switch (accountType) {
                case "google":
                    email = "Konto Google";
                    break;
                case "facebook":
                    email = "Konto Facebook";
                    break;
            }
            emailTV.setText(email);
        }
        // Formats in 24-hour time with the default locale and time zone, e.g. 14:05:09 for the
        // time part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CustomTextView lastLoginTV = (CustomTextView) view.findViewById(R.id.valueLastLogin);
        lastLoginTV.setText(sdf.format(AppSettings.getUserLastLogin(getContext())));

        return view;
    }
}
