/*
 * Builds the sign-in screen and hands each way of signing in to the hosting MainActivity. For a
 * regular login, the typed email must pass AppUtils.isValidEmail and the password must have at
 * least two characters. Only then is the wait indicator shown and ApiCalls.loginUser called; its
 * listener hides the indicator and passes the raw reply, the typed credentials and the type
 * "regular" to handleLoginResponse. The Facebook, Google and terms buttons only forward to the
 * activity.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.pismoswiete.standard.R;

public class LoginFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires MainActivity as the host, otherwise it throws ClassCastException; the
        // reference is final so the listeners below can use it.
        final MainActivity activity = (MainActivity)getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        // Night mode is read once here, so the background keeps its colour until the view is
        // inflated again.
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        final EditText emailText = (EditText)view.findViewById(R.id.editEmail);
        final EditText passwordText = (EditText)view.findViewById(R.id.editPassword);
        final CustomButton rememberMeButton = (CustomButton) view.findViewById(R.id.buttonRememberMe);
        rememberMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the selected state, so the button acts like a checkbox:
                // unselected becomes selected and back again.
                rememberMeButton.setSelected(!rememberMeButton.isSelected());
            }
        });

        view.findViewById(R.id.buttonLogIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when the button is tapped, so the latest typed text is used.
                final String email = emailText.getText().toString();
                final String password = passwordText.getText().toString();
                if (!AppUtils.isValidEmail(email)) {
                    activity.showError(getString(R.string.invalid_email));
                } else if (password.length() < 2) {
                    activity.showError(getString(R.string.invalid_password));
                } else {
                    activity.showWaitIndicator();
                    ApiCalls.loginUser(getContext(), email, password, new ApiCalls.ResponseListener() {
                        @Override
                        public void onResult(String response) {
                            // The indicator is hidden before the reply is handled, so it clears
                            // whatever the reply holds.
                            activity.hideWaitIndicator();
                            activity.handleLoginResponse(response, email, password, "regular");
                        }
                    });
                }
            }
        });
        CustomButton facebookButton = (CustomButton) view.findViewById(R.id.buttonFacebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loginWithFacebook();
            }
        });
        CustomButton googleButton = (CustomButton) view.findViewById(R.id.buttonGoogle);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loginWithGoogle();
            }
        });
        view.findViewById(R.id.buttonTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openRegulations();
            }
        });
        return view;
    }
}
