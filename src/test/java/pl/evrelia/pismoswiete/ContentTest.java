/*
 * Drives the running app through its content screens (introductions, dictionaries, monthly prayers
 * and favourites) and checks what each screen shows. Each test calls startApp, moves between
 * screens through the activity's button handlers and then reads the resulting fragment's view. The
 * private helpers wait for a screen, flatten a list's rows into text, tap a row, and read the HTML
 * last loaded into a page's web view. Dictionary and prayer screens first send a guest to the
 * login screen, so those tests log in and then go back through Start before asking again.
 */
package pl.evrelia.pismoswiete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import pl.evrelia.pismoswiete.fragments.BaseFragment;
import pl.evrelia.pismoswiete.fragments.CategoriesFragment;
import pl.evrelia.pismoswiete.fragments.DevotionFragment;
import pl.evrelia.pismoswiete.fragments.DevotionsFragment;
import pl.evrelia.pismoswiete.fragments.DictionariesFragment;
import pl.evrelia.pismoswiete.fragments.DictionaryFragment;
import pl.evrelia.pismoswiete.fragments.FavoritesFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionFragment;
import pl.evrelia.pismoswiete.fragments.IntroductionsFragment;
import pl.evrelia.pismoswiete.fragments.LoginFragment;
import pl.evrelia.pismoswiete.fragments.SubcategoriesFragment;
import pl.evrelia.pismoswiete.views.CustomWebView;
import pl.pismoswiete.standard.R;

public class ContentTest extends AppTestBase {

    private View screen(Class<? extends BaseFragment> type) {
        // The condition holds only once the current screen has the asked-for fragment type and has
        // created its view, so the returned view is never the previous screen's view or null.
        waitUntil(() -> type.isInstance(activity.currentScreen()) && activity.currentScreen().getView() != null);
        return activity.currentScreen().getView();
    }

    private ListView list(View screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    /** The rows' texts, one row a line. */
    private String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter, with no recycled view. Line breaks
            // inside a row become '|' and every row ends with '\n', so a one-line row "Manna"
            // reads "Manna|\n" and an empty adapter gives "".
            text.append(screenText(adapter.getView(i, null, list)).replace('\n', '|')).append('\n');
        }
        return text.toString();
    }

    private void tap(ListView list, int position) {
        // The item view passed is null, so only the position and the list's item-click listener
        // matter here.
        list.performItemClick(null, position, 0);
    }

    private String page(View screen) {
        // Reads the data of the last loadDataWithBaseURL call on the page's web view. It is
        // null-safe only after the screen has rendered at least once.
        return shadowOf((CustomWebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private String barTitle(View screen) {
        return ((TextView) screen.findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void introductions_listThenPage_settingsPanelReRenders() {
        startApp();
        activity.buttonIntroductionsClicked(null);
        ListView introductions = list(screen(IntroductionsFragment.class), R.id.listIntroductions);
        // Position 1 is the second row, so the tap below opens "Księga Rodzaju".
        assertEquals("Stary Testament|\nKsięga Rodzaju|\nEwangelia według św. Mateusza|\n", rows(introductions));

        tap(introductions, 1);
        View page = screen(IntroductionFragment.class);
        assertEquals("Księga Rodzaju", barTitle(page));
        assertTrue(page(page).contains("<div class=\"preview introduction\"><h2>Księga Rodzaju</h2>"));
        // Before the sans-serif button is pressed, the page has no Roboto font rule. Pressing it
        // must re-render the page with that font while keeping the introduction text.
        assertFalse(page(page).contains("Roboto"));

        page.findViewById(R.id.buttonFontFaceSans).performClick();
        assertTrue(page(page).contains("Roboto"));
        assertTrue(page(page).contains("Pierwsza księga Biblii"));
    }

    @Test
    public void dictionaries_guestGoesToLogin_userFiltersClearsAndOpens() {
        startApp();
        activity.buttonDictionaryClicked(null);
        // A guest asking for the dictionaries is sent to the login screen instead.
        screen(LoginFragment.class);

        logIn("slownik@example.com");
        // Going back to Start and pressing the dictionary button again is what opens the list, now
        // as a logged-in user.
        activity.buttonStartClicked(null);
        activity.buttonDictionaryClicked(null);
        View screen = screen(DictionariesFragment.class);
        ListView dictionaries = list(screen, R.id.listDictionaries);
        String all = "Arka przymierza|\nFaryzeusze|\nLewici|\nŁaska|\nManna|\nSzabat|\n";
        assertEquals(all, rows(dictionaries));

        EditText search = (EditText) screen.findViewById(R.id.editSearch);
        View clear = screen.findViewById(R.id.buttonClear);
        search.setText("AN");
        // The filter ignores case: "AN" matches only "Manna" among the six entries. The clear
        // button shows while the search field holds text.
        assertEquals("Manna|\n", rows(dictionaries));
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(all, rows(dictionaries));
        // After clearing, the button is INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, clear.getVisibility());

        search.setText("ł");
        assertEquals("Łaska|\n", rows(dictionaries));
        // Positions count rows of the filtered list: with only "Łaska" left, position 0 opens it.
        tap(dictionaries, 0);
        View page = screen(DictionaryFragment.class);
        assertEquals("Łaska", barTitle(page));
        assertTrue(page(page).contains("<span class=\"entry-content\"><p><b>Łaska</b> – Darmowa"));
    }

    @Test
    public void prayers_monthsWeeksInSequence_starsMakeFavourites() {
        startApp();
        activity.buttonPrayerClicked(null);
        screen(LoginFragment.class);
        logIn("modlitwa@example.com");
        activity.buttonStartClicked(null);
        activity.buttonPrayerClicked(null);
        ListView months = list(screen(CategoriesFragment.class), R.id.listCategories);
        assertEquals("Styczeń|\nLuty|\n", rows(months));

        tap(months, 0);
        View weeksScreen = screen(SubcategoriesFragment.class);
        assertTrue(screenText(weeksScreen).contains("Styczeń"));
        ListView weeks = list(weeksScreen, R.id.listCategories);
        assertEquals("Styczeń – tydzień 1|\nStyczeń – tydzień 2|\n", rows(weeks));

        tap(weeks, 0);
        ListView devotions = list(screen(DevotionsFragment.class), R.id.listCategories);
        // Each devotion row shows its title, its references and the favourite label, joined here
        // by '|'.
        assertEquals("Światło poranka|Rdz 1,3|Ulubione|\nDzień odpoczynku|Rdz 2,1, Rdz 2,2|Ulubione|\n", rows(devotions));
        // The row view is taken straight from the adapter. Its star button is clicked there, so
        // the selection check reads the same view object.
        View row = devotions.getAdapter().getView(1, null, devotions);
        row.findViewById(R.id.buttonStar).performClick();
        assertTrue(row.findViewById(R.id.buttonStar).isSelected());

        tap(devotions, 0);
        View page = screen(DevotionFragment.class);
        assertEquals("Światło poranka", barTitle(page));
        assertTrue(page(page).contains("rozjaśnij mój dzień"));
        assertTrue(page(page).contains("<div class=\"combined-sigls\">Rdz 1,3</div>"));
        View star = page.findViewById(R.id.buttonFavorite);
        // The first devotion is not yet a favourite; only the second one was starred from the
        // list.
        assertFalse(star.isSelected());
        star.performClick();
        page.findViewById(R.id.buttonFontSizeUp).performClick();
        // Changing the font size re-renders the page with the same devotion.
        assertTrue(page(page).contains("Światło poranka"));

        activity.buttonFavoritesClicked(null);
        ListView favourites = list(screen(FavoritesFragment.class), R.id.listCategories);
        // Both devotions are now favourites: one starred from the list row and one from the page.
        assertEquals("Dzień odpoczynku|Rdz 2,1, Rdz 2,2|Ulubione|\nŚwiatło poranka|Rdz 1,3|Ulubione|\n", rows(favourites));
        tap(favourites, 1);
        star = screen(DevotionFragment.class).findViewById(R.id.buttonFavorite);
        assertTrue(star.isSelected());
        // Un-starring from the devotion page removes it, so reopening the favourites shows one
        // row.
        star.performClick();

        activity.buttonFavoritesClicked(null);
        favourites = list(screen(FavoritesFragment.class), R.id.listCategories);
        assertEquals("Dzień odpoczynku|Rdz 2,1, Rdz 2,2|Ulubione|\n", rows(favourites));
        favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.buttonStar).performClick();
        // Un-starring from a favourites row empties the list at once, without reopening the
        // screen.
        assertEquals("", rows(favourites));
    }

    @Test
    public void favouritesBelongToTheLoggedInUser() {
        startApp();
        logIn("pierwszy@example.com");
        // The devotion is opened directly by its key, not through the month and week lists.
        activity.openDevotion("luty-1-pon");
        screen(DevotionFragment.class).findViewById(R.id.buttonFavorite).performClick();

        activity.logout();
        logIn("drugi@example.com");
        activity.buttonFavoritesClicked(null);
        // Favourites are kept per account: the second user sees none of the first user's.
        assertEquals("", rows(list(screen(FavoritesFragment.class), R.id.listCategories)));

        activity.logout();
        logIn("pierwszy@example.com"); // taken already: the registration is refused, the login works
        activity.buttonFavoritesClicked(null);
        // The first user's favourite is still there after a logout and a fresh login.
        assertEquals("Modlitwa w ciszy|Mt 2,4, Mt 2,5|Ulubione|\n", rows(list(screen(FavoritesFragment.class), R.id.listCategories)));
    }
}
