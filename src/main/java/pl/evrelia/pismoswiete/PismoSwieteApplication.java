/*
 * Runs once when the process starts: it prepares the database helper with the application context,
 * then starts the Facebook SDK and logs an app activation event.
 */
package pl.evrelia.pismoswiete;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import pl.evrelia.pismoswiete.data.DatabaseHelper;

public class PismoSwieteApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        DatabaseHelper.initialize(getApplicationContext());

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }
}
