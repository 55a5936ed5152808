/*
 * Builds the sign-up screen, checks the form locally, then sends it with ApiCalls.registerUser and
 * reads the JSON reply. A reply with a "success" key shows a confirmation naming the email, and
 * its button leads on through buttonLoginRegisterClicked. Any other reply shows the server's error
 * message or a generic one. The Facebook, Google and terms buttons forward to MainActivity.
 */
package pl.evrelia.pismoswiete.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.views.CustomButton;
import pl.pismoswiete.standard.R;

public class RegisterFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires MainActivity as the host; the final reference is shared by all listeners below.
        final MainActivity activity = (MainActivity)getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.register_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        final EditText emailText = (EditText)view.findViewById(R.id.editEmail);
        final EditText passwordText = (EditText)view.findViewById(R.id.editPassword);
        final EditText password2Text = (EditText)view.findViewById(R.id.editPassword2);

        view.findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read when the button is tapped, not when the view is built.
                final String email = emailText.getText().toString();
                final String password = passwordText.getText().toString();
                final String password2 = password2Text.getText().toString();
                // Checks run in order and only the first failure is shown: a valid email with "ab"
                // and "ac" gives passwords_dont_match, while "a" fails on length first.
                if (!AppUtils.isValidEmail(email)) {
                    activity.showError(getString(R.string.invalid_email));
                } else if (password.length() < 2) {
                    activity.showError(getString(R.string.invalid_password));
                } else if (!password.equals(password2)) {
                    activity.showError(getString(R.string.passwords_dont_match));
                } else {
                    activity.showWaitIndicator();
                    ApiCalls.registerUser(getContext(), email, password, new ApiCalls.ResponseListener() {
                        @Override
                        public void onResult(String response) {
                            // Hidden before parsing, so a null or unparsable response still clears
                            // the indicator.
                            activity.hideWaitIndicator();
                            // A null reply shows nothing beyond hiding the indicator.
                            if (response != null) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Only the presence of the key is tested, not its value.
                                    if (object.has("success")) {
                                        final String message = String.format(getString(R.string.register_confirmation), email);
                                        activity.showAlertDialog(null, message, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Runs only when the dialog button is pressed,
                                                // passing null for the view.
                                                activity.buttonLoginRegisterClicked(null);
                                            }
                                        });
                                    } else {
                                        String error = null;
                                        int code = 0;
                                        // The generic message stays when the reply has no "error"
                                        // object or that object lacks "message".
                                        error = getString(R.string.unknown_error);
                                        if (object.has("error")) {
                                            // getJSONObject throws if "error" is not an object,
                                            // which the catch below turns into the generic
                                            // message.
                                            JSONObject errorObject = object.getJSONObject("error");
                                            if (errorObject != null) {
                                                if (errorObject.has("message")) {
                                                    error = errorObject.getString("message");
                                                }
                                                if (errorObject.has("code")) {
                                                    code = errorObject.getInt("code");
                                                }
                                            }
                                        }
                                        activity.showError(error);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any JSON failure, including a reply that is not an object,
                                    // ends in the generic error.
                                    activity.showError(activity.getString(R.string.unknown_error));
                                }
                            }
                        }
                    });
                }
            }
        });
        // Social sign-up uses the same activity calls as the login screen.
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
