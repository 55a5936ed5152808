/*
 * Toggles the window's fullscreen flag on each configuration change, so subclasses hide the status
 * bar in landscape and show it again in any other orientation.
 */
package pl.evrelia.pismoswiete.activities;

import android.content.res.Configuration;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class FullscreenActivity extends AppCompatActivity
{
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
