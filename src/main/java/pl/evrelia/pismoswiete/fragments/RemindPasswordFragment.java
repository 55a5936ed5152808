/*
 * Builds the password reminder screen: a valid email is sent with ApiCalls.recoverPassword and the
 * JSON reply is read. A "success" key shows a confirmation naming the email, whose button goes
 * back through buttonBackClicked. Otherwise, the server's message and code, or a generic message
 * with code 0, are shown under the error title.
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
import pl.pismoswiete.standard.R;

public class RemindPasswordFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires MainActivity as the host; the final reference is shared by the listeners.
        final MainActivity activity = (MainActivity)getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.remind_password_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        final EditText emailText = (EditText)view.findViewById(R.id.editEmail);
        view.findViewById(R.id.buttonRemindPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so the latest text is sent.
                final String email = emailText.getText().toString();
                // Only the email format is checked before the request.
                if (!AppUtils.isValidEmail(email)) {
                    activity.showError(getString(R.string.invalid_email));
                } else {
                    activity.showWaitIndicator();
                    ApiCalls.recoverPassword(getContext(), email, new ApiCalls.ResponseListener() {
                        @Override
                        public void onResult(String response) {
                            // Hidden first, so even a null or unparsable response clears the
                            // indicator.
                            activity.hideWaitIndicator();
                            // A null reply only hides the indicator.
                            if (response != null) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // The presence of the key decides success; its value is not
                                    // read.
                                    if (object.has("success")) {
                                        final String message = String.format(getString(R.string.password_recovery_confirmation), email);
                                        activity.showAlertDialog(null, message, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.buttonBackClicked(null);
                                            }
                                        });
                                    } else {
                                        String error = null;
                                        int code = 0;
                                        // The generic message and code 0 stay when the reply has
                                        // no usable "error" object.
                                        error = getString(R.string.unknown_error);
                                        if (object.has("error")) {
                                            // A non-object "error" value throws and ends in the
                                            // catch below.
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
                                        // Unlike registration, the error code is shown with the
                                        // message; it stays 0 when the server sends none.
                                        activity.showErrorWithCode(getString(R.string.error_title), code, error);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A reply that is not valid JSON gets the same title with code
                                    // 0 and the generic message.
                                    activity.showErrorWithCode(activity.getString(R.string.error_title), 0, activity.getString(R.string.unknown_error));
                                }
                            }
                        }
                    });
                }
            }
        });
        return view;
    }
}
