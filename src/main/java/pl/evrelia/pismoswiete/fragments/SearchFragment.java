/*
 * Searches the catalog for the typed query and shows the hits one page at a time in a list, with a
 * pager row above and below them. Typing stores the text in the static searchQuery and starts
 * search. Each search runs three passes off the UI thread, all filtered by the stored scope:
 * chapters whose book id and title start with the query, then chapters whose book name and title
 * contain it, then verse and section hits from DatabaseHelper. A running counter numbers every
 * hit, so only the hits on the requested page are built, and the total feeds the pager row. The
 * searching flag stops typing from starting a second search while one runs, and a run that
 * finishes with a stale query starts again from page 0.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Bible;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Chapter.Section;
import pl.evrelia.pismoswiete.content.Chapter.VerseEntry;
import pl.evrelia.pismoswiete.content.Testament;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.content.VerseRef;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.DatabaseHelper;
import pl.pismoswiete.standard.R;

public class SearchFragment extends BaseFragment {

    /**
     * Static, so the query and page outlive the view and are searched again when the fragment's
     * view is recreated.
     */
    public static String searchQuery = "";
    public static int searchPage = 0;

    private EditText searchEdit;
    private ImageButton clearButton;
    private ListView resultList;
    private View waitView;

    /**
     * Set while a search started from typing or view creation is running. afterTextChanged starts
     * a new search only when it is false, and onPostExecute clears it once a result matches the
     * current query.
     */
    private boolean searching;

    /**
     * Backing list of the result adapter, replaced whole by each finished search; pager rows sit
     * at its first and last positions.
     */
    private List<VerseRef> results = new ArrayList<>();

    // Pager rows carry the total result count in "tome" and the current page in "chapter".
    private void bindPager(View item, final VerseRef ref) {
        int pageSize = AppSettings.getPageSize(getContext());
        int total = ref.tome;
        int currentPage = ref.chapter;

        // Item numbers are 1-based. With pageSize 10 and currentPage 4 of 47 hits, fromItem is 41
        // and toItem is 50, and lastItem is clamped to 47, so the row shows "41 - 47 z 47".
        int fromItem = currentPage * pageSize + 1;
        int toItem = fromItem + pageSize - 1;

        int lastItem;
        if (toItem > total) {
            lastItem = total;
        }
        else {
            lastItem = toItem;
        }

        TextView textInfo = (TextView) item.findViewById(R.id.textInfo);
        textInfo.setText(String.format("%d - %d z %d", fromItem, lastItem, total));

        int color = AppSettings.getNightMode(getContext())?R.color.white:R.color.black;

        textInfo.setTextColor(ContextCompat.getColor(getContext(), color));

        // Rounds up: 47 hits at 10 per page give 4 + 1 = 5 pages, while 40 hits give exactly 4.
        int totalPages = total / pageSize + (total % pageSize > 0 ? 1 : 0);
        int pagesToShow = 5;
        int currentPageNumber = currentPage + 1;
        // Window of up to five page buttons, starting two pages before the current one and never
        // below page 1.
        int startPage = currentPageNumber - 2;
        if (startPage < 1) startPage = 1;
        int startPageOriginal = startPage;

        // Here startPage - startPageOriginal is 0, so endPage is startPage + 4. Near the end the
        // window slides back: page 7 of 8 gives 5..9, which is clamped to 4..8; with only 3 pages
        // the window is clamped to 1..3 and startPage stays at 1.
        int endPage = startPage + pagesToShow - (startPage - startPageOriginal + 1);
        if (endPage > totalPages) {
            endPage = totalPages;
            startPage = endPage - pagesToShow + 1;
            if (startPage < 1) {
                startPage = 1;
                endPage = totalPages;
            }
        }

        // Buttons past endPage are hidden, so fewer than five pages show fewer buttons, and the
        // button for the current page gets a different tint.
        int[] btnIds = new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};
        for (int i = 0; i < btnIds.length; i++) {
            AppCompatButton button = (AppCompatButton) item.findViewById(btnIds[i]);

            if (startPage <= endPage) {

                button.setVisibility(View.VISIBLE);

                button.setText(String.valueOf(startPage));

                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(ContextCompat.getColor(getContext(), startPage == currentPageNumber ?
                        R.color.very_light_grey : R.color.white)));

                // Captured as a 0-based page before startPage is incremented below, because the
                // listener runs later.
                final int targetPage = startPage - 1;

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showWait();
                        search(targetPage);
                    }
                });
            }
            else {
                button.setVisibility(View.GONE);
            }

            startPage++;
        }

        AppCompatButton buttonLeft = (AppCompatButton) item.findViewById(R.id.buttonLeft);
        // Left and right step one page from currentPage, which is 0-based, and are hidden on the
        // first and last page.
        buttonLeft.setVisibility(currentPageNumber > 1 ? View.VISIBLE : View.GONE);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWait();
                search(currentPage - 1);
            }
        });

        AppCompatButton buttonRight = (AppCompatButton) item.findViewById(R.id.buttonRight);
        buttonRight.setVisibility(currentPageNumber < totalPages ? View.VISIBLE : View.GONE);
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWait();
                search(currentPage + 1);
            }
        });

        AppCompatSpinner spinnerSize = (AppCompatSpinner) item.findViewById(R.id.spinnerPageCount);
        spinnerSize.setPopupBackgroundResource(AppSettings.getNightMode(getContext())?R.color.black:R.color.white);

        String[] sizes = new String[]{"10", "20", "30"};

        int layoutResource = AppSettings.getNightMode(getContext())?R.layout.search_spinner_item_night:R.layout.search_spinner_item;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), layoutResource,
                sizes);
        spinnerSize.setAdapter(adapter);
        // Maps the stored size to a spinner position: 10 to 0, 20 to 1, 30 to 2.
        spinnerSize.setSelection((pageSize / 10) - 1);

        spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int pageSize = AppSettings.getPageSize(getContext());
                int newPageSize = (position + 1) * 10;

                // The spinner can report the size that is already stored, for example after
                // setSelection. Only a real change saves the new size and restarts from page 0.
                if (newPageSize != pageSize) {
                    AppSettings.setPageSize(getContext(), newPageSize);
                    showWait();
                    search(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showWait() {
        waitView.setVisibility(View.VISIBLE);
    }

    private void hideWait() {
        waitView.setVisibility(View.GONE);
    }

    private void updateClearButton() {
        clearButton.setVisibility(searchEdit.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void search(final int page) {
        // Stored in the static field so a recreated view reopens this page.
        searchPage = page;

        new AsyncTask<Void, Void, List<VerseRef>>() {

            private String query;

            @Override
            protected List<VerseRef> doInBackground(Void... params) {

                // Snapshot of the query this run serves; onPostExecute compares it with
                // searchQuery to detect typing that arrived in the meantime.
                query = searchQuery;
                String queryLower = query.toLowerCase().trim();

                List<VerseRef> matchedVerses = new ArrayList<>();
                System.out.println("SEARCHING FOR " + query);

                // A blank or all-whitespace query yields an empty list, so no pager row is shown.
                if (queryLower.length() != 0) {
                    int pageSize = AppSettings.getPageSize(getContext());

                    String searchScope = AppSettings.getSearchScope(getContext());

                    // Half-open window of hit numbers to keep: page 1 with pageSize 10 keeps the
                    // 0-based hits 10 through 19, which are the 11th to the 20th.
                    int startIndex = page * pageSize;
                    int endIndex = (page + 1) * pageSize;
                    int index = 0;
                    // Chapter hits of both title passes, on any page, so none is counted twice.
                    List<VerseRef> chapterHits = new ArrayList<>();

                    Bible catalog = AppUtils.catalog;

                    for (int i = 0; i < catalog.getTestaments().length; i++) {
                        Book[] books = catalog.getTestaments()[i].getBooks();
                        for (int j = 0; j < books.length; j++) {
                            Book book = books[j];
                            // Scope values: "*" means every book, "O*" the first testament, "N*"
                            // the second, and anything else must equal a book id.
                            if (searchScope.equals("*") || (searchScope.equals("O*") && i == 0) || (searchScope.equals("N*") && i == 1) || searchScope.equals(book.getId())) {
                                Chapter[] chapters = book.getChapters();
                                for (int k = 0; k < chapters.length; k++) {
                                    Chapter chapter = chapters[k];
                                    String chapterString = String.format("%s %s", book.getId(), chapter.getTitle()).toLowerCase();
                                    // Prefix match on the lowercased book id and chapter title,
                                    // joined by a space.
                                    if (chapterString.startsWith(queryLower)) {
                                        VerseRef vr = new VerseRef(i, j, k, "", false);
                                        if (!chapterHits.contains(vr)) {
                                            chapterHits.add(vr);
                                            // Every new chapter hit advances index, but only the
                                            // hits inside the page window are added.
                                            if (index >= startIndex && index < endIndex) {
                                                matchedVerses.add(vr);
                                            }
                                            index++;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (int i = 0; i < catalog.getTestaments().length; i++) {
                        Book[] books = catalog.getTestaments()[i].getBooks();
                        for (int j = 0; j < books.length; j++) {
                            Book book = books[j];
                            if (searchScope.equals("*") || (searchScope.equals("O*") && i == 0) || (searchScope.equals("N*") && i == 1) || searchScope.equals(book.getId())) {
                                Chapter[] chapters = book.getChapters();
                                for (int k = 0; k < chapters.length; k++) {
                                    Chapter chapter = chapters[k];
                                    // The second pass matches a substring of the book name and
                                    // title, so it can find chapters that the id prefix pass
                                    // missed.
                                    String chapterString = String.format("%s %s", book.getName(), chapter.getTitle()).toLowerCase();
                                    if (chapterString.contains(queryLower)) {
                                        VerseRef vr = new VerseRef(i, j, k, "", false);
                                        if (!chapterHits.contains(vr)) {
                                            chapterHits.add(vr);
                                            if (index >= startIndex && index < endIndex) {
                                                matchedVerses.add(vr);
                                            }
                                            index++;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    List<DatabaseHelper.SearchResult> searchResults = DatabaseHelper.searchVerses(queryLower);
                    for (DatabaseHelper.SearchResult searchResult : searchResults) {
                        // When findVerse cannot resolve a hit's path it returns null here, and
                        // that hit is neither shown nor counted.
                        VerseRef chapterRef = catalog.findVerse(searchResult.path);
                        if (chapterRef != null) {
                            Book book = catalog.getTestaments()[chapterRef.testament].getBooks()[chapterRef.tome];
                            if (searchScope.equals("*") || (searchScope.equals("O*") && chapterRef.testament == 0) || (searchScope.equals("N*") && chapterRef.testament == 1) || searchScope.equals(book.getId())) {
                                // Only hits on the requested page pay for the section or verse
                                // lookup; the rest just advance index so the total stays right.
                                if (index >= startIndex && index < endIndex) {
                                    VerseEntry ve;

                                    Chapter chapter = book.getChapters()[chapterRef.chapter];

                                    // An empty content marks a pericope (section) hit.
                                    chapterRef.pericope = searchResult.content.length() == 0;
                                    VerseRef vr;

                                    if (chapterRef.pericope) {
                                        // A section hit is shown with its title and the text of
                                        // its first verse.
                                        Section section = chapter.getSection(searchResult.id);
                                        vr = new VerseRef(chapterRef.testament, chapterRef.tome, chapterRef.chapter, "", true);
                                        vr.pericopeTitle = section.title;
                                        ve = section.verses.get(0);
                                    }
                                    else {
                                        ve = chapter.getVerse(searchResult.id);
                                        vr = new VerseRef(chapterRef.testament, chapterRef.tome, chapterRef.chapter, ve.number, false);
                                    }

                                    vr.verseText = ve.text;

                                    matchedVerses.add(vr);
                                }
                                index++;
                            }
                        }
                    }

                    System.out.println("SEARCHING TOTAL COUNT: " + index);

                    if (index > 0) {
                        // Pager row shown above and below the results.
                        VerseRef vr = new VerseRef(-1, index, page, null, false);
                        // The same object is inserted first and last. Its testament of -1 is what
                        // getView and the click listener test to tell it apart from a hit.
                        matchedVerses.add(0, vr);
                        matchedVerses.add(vr);
                    }
                }

                return matchedVerses;
            }

            @Override
            protected void onPostExecute(List<VerseRef> matchedVerses) {
                // Runs on the UI thread, so the adapter list is swapped and redrawn here.
                results = matchedVerses;
                ((BaseAdapter) resultList.getAdapter()).notifyDataSetChanged();

                // The query changed while searching: search again with the latest one, from page 0.
                if (query != searchQuery) {
                    // searching stays true and the wait view stays up until a run ends with the
                    // current query.
                    search(0);
                }
                else {
                    searching = false;
                    hideWait();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        view.findViewById(R.id.layoutBar).setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        clearButton = (ImageButton) view.findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
                updateClearButton();
            }
        });

        waitView = view.findViewById(R.id.wait);

        searchEdit = (EditText) view.findViewById(R.id.editSearch);
        int color = AppSettings.getNightMode(getContext())?R.color.white:R.color.dark_blue;
        searchEdit.setTextColor(ContextCompat.getColor(getContext(), color));

        // Restored before the watcher is attached, so it does not start a search; the search at
        // the end of this method does that instead, on the saved page.
        searchEdit.setText(searchQuery);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
                searchQuery = s.toString();
                // While a search runs, only searchQuery is updated; the running task notices the
                // change when it finishes.
                if (!searching) {
                    searching = true;
                    showWait();
                    search(0);
                }
            }
        });
        searchEdit.requestFocus();

        InputMethodManager manager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Opens the soft keyboard for the focused field; onPause hides it again.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        resultList = (ListView) view.findViewById(R.id.listSearch);
        resultList.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int i) {
                return results.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                final VerseRef ref = (VerseRef) getItem(i);

                // Pager rows and hit rows use different layouts, told apart by the tags 2 and 1
                // set when they are inflated. A recycled view of the other kind is inflated anew.
                boolean pagerItem = ref.testament == -1;
                if (pagerItem) {
                    if (view == null || view.getTag() != (Integer) 2) {
                        view = inflater.inflate(R.layout.search_pager_item, viewGroup, false);
                        view.setTag(2);

                    }

                    bindPager(view, ref);

                    return view;
                }

                if (view == null || view.getTag() != (Integer) 1) {
                    view = inflater.inflate(R.layout.search_item, viewGroup, false);
                    view.setTag(1);
                }

                Bible catalog = AppUtils.catalog;
                Book book = catalog.getTestaments()[ref.testament].getBooks()[ref.tome];
                Chapter chapter = book.getChapters()[ref.chapter];

                TextView textItem = (TextView) view.findViewById(R.id.textTitle);
                TextView textContent = (TextView) view.findViewById(R.id.textContent);

                int color = AppSettings.getNightMode(getContext())?R.color.white:R.color.blue;

                textContent.setTextColor(ContextCompat.getColor(getContext(), color));

                // There are three kinds of hit: a section shows its title, a verse shows its
                // number, and a chapter hit with an empty verse shows truncated chapter text.
                if (ref.pericope) {
                    textItem.setText(String.format("%s %s, %s", book.getId(), chapter.getTitle(), ref.pericopeTitle));
                    textContent.setText(ref.verseText);
                }
                else if (ref.verse.length() > 0) {
                    textItem.setText(String.format("%s %s, %s", book.getId(), chapter.getTitle(), ref.verse));
                    textContent.setText(ref.verseText);
                }
                else {

                    textItem.setText(String.format("%s %s", book.getId(), chapter.getTitle()));
                    textContent.setText(AppUtils.truncate(chapter.getPlainText()));
                }

                return view;
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final VerseRef ref = results.get(i);

                // Pager rows have testament -1 and do nothing on click. A hit opens its chapter
                // through the activity, and a section hit carries its title as the text.
                if (ref.testament >= 0) {
                    Verse vb = new Verse(ref.testament, ref.tome, ref.chapter, ref.verse);
                    if (ref.pericope) {
                        vb.text = ref.pericopeTitle;
                    }
                    vb.pericope = true;
                    activity.openBookmark(vb, false);
                }

            }
        });

        AppCompatSpinner spinnerSearchScope = (AppCompatSpinner) view.findViewById(R.id.spinnerSearchScope);

        setupScopeSpinner(spinnerSearchScope);

        updateClearButton();

        // Reruns the saved query on the saved page when the view is rebuilt with text present.
        if (searchQuery.length() > 0 && !searching) {
            searching = true;
            showWait();
            search(searchPage);
        }

        return view;
    }

    public void setupScopeSpinner(AppCompatSpinner spinnerSearchScope) {
        spinnerSearchScope.setPopupBackgroundResource(AppSettings.getNightMode(getContext())?R.color.black:R.color.white);

        // Entries come in order: the whole Bible, then each testament followed by its books,
        // indented with leading spaces. Their values match the scope strings tested in search.
        List<ScopeItem> items = new ArrayList<>();

        items.add(new ScopeItem("Całe Pismo Święte", "*"));

        Testament[] testaments = AppUtils.catalog.getTestaments();
        for (int i = 0; i < testaments.length; i++) {
            items.add(new ScopeItem(i == 0 ? "  Stary Testament" : "  Nowy Testament", i == 0 ? "O*" : "N*"));
            Testament testament = testaments[i];

            Book[] books = testament.getBooks();
            for (Book book : books) {
                items.add(new ScopeItem("    " + book.getId(), book.getId()));
            }
        }

        int layoutResource = AppSettings.getNightMode(getContext())?R.layout.search_spinner_item_night:R.layout.search_spinner_item;

        ArrayAdapter<ScopeItem> adapter = new ArrayAdapter<>(getContext(), layoutResource,
                items);

        spinnerSearchScope.setAdapter(adapter);

        // Falls back to position 0, the whole Bible, when the stored scope matches no entry.
        int index = 0;
        String searchScope = AppSettings.getSearchScope(getContext());
        for (int i = 0; i < items.size(); i++) {
            if (searchScope.equals( items.get(i).getValue() )) {
                index = i; break;
            }
        }

        spinnerSearchScope.setSelection(index);

        spinnerSearchScope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ScopeItem item = (ScopeItem) adapterView.getItemAtPosition(i);
                // As with the page size spinner, a selection equal to the stored scope, such as
                // the initial one, does not start a search.
                if (!AppSettings.getSearchScope(getContext()).equals(item.getValue()) ) {
                    AppSettings.setSearchScope(getContext(), item.getValue());
                    showWait();
                    search(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onPause() {
        // searchEdit is null if the view was never created.
        if (searchEdit != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Spinner entry pairing a displayed title with a scope value; ArrayAdapter shows toString, so
     * the title is what the user sees.
     */
    public class ScopeItem {

        private String value;
        private String title;

        public ScopeItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
