// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger in this build, not the
// real SDK: no events are sent anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
