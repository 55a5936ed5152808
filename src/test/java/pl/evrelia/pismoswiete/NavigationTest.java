package pl.evrelia.pismoswiete;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

import pl.evrelia.pismoswiete.data.AppSettings;
import pl.pismoswiete.standard.R;

public class NavigationTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        startApp();
        logIn("a@b.pl");
        System.out.println("TOKEN " + AppSettings.getUserAccessToken(activity));
        activity.findViewById(R.id.buttonGospel).performClick();
        waitUntil(() -> activity.currentScreen().getView() != null);
        WebView w = activity.currentScreen().getView().findViewById(R.id.webView);
        System.out.println("URL " + w.getUrl() + " LAST " + shadowOf(w).getLastLoadedUrl().substring(0, 40));
        System.out.println("HIST " + w.copyBackForwardList().getSize());
        activity.findViewById(R.id.buttonMenu).performClick();
        View panel = activity.findViewById(R.id.leftMenuOverlay);
        System.out.println("ANIM " + panel.getAnimation());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("ANIM " + panel.getAnimation() + " cover " + activity.findViewById(R.id.fragment_container_cover).getVisibility() + " " + activity.isMenuOpen());
        System.out.println("MARGIN " + ((android.widget.RelativeLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
    }
}
