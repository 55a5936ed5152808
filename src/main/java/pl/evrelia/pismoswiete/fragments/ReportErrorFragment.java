/*
 * Builds a screen for reporting an error, with a topic spinner, an editable text prefilled with a
 * block of technical details, an acceptance toggle and a send button. Send checks the topic and
 * then the acceptance before it opens a chooser for an email intent. From API 22 the chooser
 * reports the picked app to ChosenComponentReceiver through its static field, which is cleared
 * before each send and read in onActivityResult to decide whether to confirm the report.
 */
package pl.evrelia.pismoswiete.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.ChosenComponentReceiver;
import pl.evrelia.pismoswiete.views.CustomEditText;
import pl.pismoswiete.standard.R;

public class ReportErrorFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity or this cast throws; it is kept final so the send
        // listener can show messages.
        final MainActivity activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.report_error_fragment, container, false);

        // Night mode changes only the background; the adapter always colors its labels white.
        final boolean nightMode = AppSettings.getNightMode(getContext());
        view.setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);

        final Spinner spinner = (Spinner) view.findViewById(R.id.spinnerTopic);
        TopicAdapter adapter = new TopicAdapter(getContext(), android.R.layout.simple_spinner_item,
                Arrays.asList(getResources().getStringArray(R.array.report_error_topics)));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final CustomEditText editError = (CustomEditText) view.findViewById(R.id.editError);

        // The technical block starts with blank lines so the user's own description can go above
        // it.
        final StringBuffer sb = new StringBuffer();
        sb.append("\n---------------------------" + "\nInformacje techniczne dot. zgłoszenia:");
        final String accountType = AppSettings.getUserAccountType(getContext());
        // With no account type the user line is left out; other types than the two below keep the
        // stored login.
        if (accountType != null) {
            sb.append("\n- użytkownik: ");
            String login = AppSettings.getUserLogin(getContext());
            switch (accountType) {
                case "google":
                    login = AppSettings.getUserId(getContext()) + "@google.com";
                    break;
                case "facebook":
                    login = AppSettings.getUserId(getContext()) + "@facebook.com";
                    break;
            }
            sb.append(login);
        }
        // Joins a fixed app version with the data version from settings.
        final String appInfo = "1.47, b" + AppSettings.getDataVersion(getContext());
        sb.append("\n- typ i wersja aplikacji: Android ").append(appInfo);
        sb.append("\n- system: ").append(AppUtils.getAndroidVersion());
        sb.append("\n- urządzenie: ").append(AppUtils.getDeviceModelName());
        editError.setText(sb);
        editError.requestFocus();
        // Putting the caret at position 0 makes typed text go before the technical block.
        editError.setSelection(0);

        final View acceptButton = view.findViewById(R.id.buttonAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts as a checkbox, and only its selected state is read when sending.
                acceptButton.setSelected(!acceptButton.isSelected());
            }
        });

        View sendButton = view.findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the prompt entry, so the dropdown is reopened to force a real
                // topic; the acceptance is checked only after that.
                if (spinner.getSelectedItemPosition() == 0) {
                    spinner.performClick();
                } else if (!acceptButton.isSelected()) {
                    activity.showMessage(null, getString(R.string.report_error_accept_tip));
                } else {
                    final String topic = spinner.getSelectedItem().toString();
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("message/rfc822");
                    String[] emailTo = new String[]{"support@app.example"};
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, topic);
                    String emailBody = editError.getText().toString();
                    sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

                    // createChooser with an IntentSender exists only from API 22, so older systems
                    // get a chooser that reports nothing back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // The receiver records the chosen app, so the result can tell whether the user picked one
                        final Intent receiverIntent = new Intent(getContext(), ChosenComponentReceiver.class);
                        // Clearing the static field first keeps a value left from an earlier send
                        // from counting as a new choice.
                        ChosenComponentReceiver.chosenComponent = null;
                        // FLAG_UPDATE_CURRENT reuses a matching pending intent, and 14124 also
                        // serves as the activity request code below.
                        final PendingIntent p = PendingIntent.getBroadcast(getContext(), 14124, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        startActivityForResult(Intent.createChooser(sendIntent, topic, p.getIntentSender()), 14124);
                    } else {
                        startActivityForResult(Intent.createChooser(sendIntent, topic), 14123);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because && binds tighter than ||, code 14123 always shows the dialog, while 14124 shows
        // it only if the receiver recorded a component; resultCode is not checked.
        if (requestCode == 14123 || requestCode == 14124 && ChosenComponentReceiver.chosenComponent != null) {
            ((MainActivity) getActivity()).showAlertDialog(null, getString(R.string.report_error_sent), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
    }

    /**
     * Static, so it holds no reference to the fragment.
     */
    private static class TopicAdapter extends ArrayAdapter<String> {
        /**
         * Field initializers run after the super constructor, so getContext() already returns the
         * context; the font is loaded once per adapter.
         */
        Typeface typeface = AppUtils.loadFont(getContext(), "Roboto-Regular");

        private TopicAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows get the same font, 14dip size and white color as the closed spinner
            // view below.
            final TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            label.setTypeface(typeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            return label;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView label = (TextView) super.getView(position, convertView, parent);
            label.setTypeface(typeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            return label;
        }

        // The first entry is only a prompt and cannot be picked
        @Override
        public boolean isEnabled(int position) {
            // This disables only the rows in the open dropdown; the spinner still shows the prompt
            // as its starting selection.
            return position > 0;
        }
    }
}
