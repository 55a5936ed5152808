package pl.evrelia.pismoswiete.data;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the chooser's callback with the app the user picked. The report error screen clears
 * chosenComponent before it opens the chooser and reads it when the chooser returns.
 */
public class ChosenComponentReceiver extends BroadcastReceiver {

    public static ComponentName chosenComponent;

    @Override
    public void onReceive(Context context, Intent intent) {
        chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    }
}
