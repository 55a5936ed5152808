/*
 * Lists the user's bookmarked verses sorted by their place in the text, and lets the user open or
 * delete them. The list is a lazily built cache in `bookmarks`: getBookmarks fills it from
 * BookmarkStore, and any store change sets it to null so the next adapter call rebuilds it. While
 * no server fetch has succeeded and a user id is saved, each view creation fetches the server
 * list, merges it into the local store through syncBookmarks and redraws the adapter. Deletion
 * goes both to the server through the activity and to the local store.
 */
package pl.evrelia.pismoswiete.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.content.VerseRecord;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.BookmarkStore;
import pl.evrelia.pismoswiete.views.CustomTextView;
import pl.pismoswiete.standard.R;

public class BookmarksFragment extends BaseFragment {

    /**
     * Sorted cache of the local bookmarks; null means the next getBookmarks call rebuilds it from
     * BookmarkStore.
     */
    private List<Verse> bookmarks;
    /**
     * Set only after a server list parses, so a null, failed or error response lets the fetch run
     * again on the next onCreateView of this instance.
     */
    private boolean bookmarksLoaded;

    /**
     * Copies the stored bookmarks into a new list and sorts it, so after the field is cleared
     * callers see the store's current contents.
     */
    private List<Verse> getBookmarks() {
        if(bookmarks == null) {
            bookmarks = new ArrayList<>();
            bookmarks.addAll(BookmarkStore.getBookmarks(getActivity()));

            Collections.sort(bookmarks, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Verse v1 = (Verse)o1;
                    Verse v2 = (Verse)o2;

                    // Orders by testament, then book, then chapter; e.g. (0,1,3) precedes (0,2,1)
                    // because the books differ before chapters are checked.
                    if(v1.testament != v2.testament)
                        return new Integer(v1.testament).compareTo(v2.testament);
                    if(v1.tome != v2.tome)
                        return new Integer(v1.tome).compareTo(v2.tome);
                    if(v1.chapter != v2.chapter)
                        return new Integer(v1.chapter).compareTo(v2.chapter);

                    // Verses are strings, so they are compared as numbers when both parse; "10"
                    // then sorts after "9", unlike a text comparison.
                    try {
                        int verse1 = Integer.parseInt(v1.verse);
                        int verse2 = Integer.parseInt(v2.verse);
                        return new Integer(verse1).compareTo(verse2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached only when a verse does not parse; the chapters are equal here, so
                    // this yields 0 and the stable sort keeps the two bookmarks in their stored
                    // order.
                    return new Integer(v1.chapter).compareTo(v2.chapter);
                }
            });
        }
        return bookmarks;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);

        final CustomTextView noBookmarksText = (CustomTextView) view.findViewById(R.id.textNoBookmarks);
        noBookmarksText.setTextColor(ContextCompat.getColor(getContext(), AppSettings.getNightMode(getContext()) ? R.color.white :R.color.blue));
        final ListView listView = (ListView) view.findViewById(R.id.listBookmarks);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                int count = getBookmarks().size();
                // Sets the empty-state text as a side effect: it is visible only at zero
                // bookmarks, and it updates because the list re-reads the count after each
                // notifyDataSetChanged.
                noBookmarksText.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
                return count;
            }

            @Override
            public Object getItem(int position) {
                return getBookmarks().get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.bookmark_item, parent, false);
                }
                final Verse item = (Verse)getItem(position);

                TextView symbolTextView = (TextView) convertView.findViewById(R.id.textTomeSymbol);
                TextView chapterNameTextView = (TextView) convertView.findViewById(R.id.textChapterName);
                TextView chapterTextTextView = (TextView) convertView.findViewById(R.id.textChapterText);
                chapterTextTextView.setTextColor(ContextCompat.getColor(
                        getContext(), AppSettings.getNightMode(getContext()) ? R.color.white :R.color.blue));
                ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);

                symbolTextView.setText(item.sigl);

                // The label stays empty unless the testament, book and chapter indexes all fall
                // inside the catalog. A bookmark outside the catalog then shows only its symbol
                // and text.
                String chapterNameAndNumber = "";
                if(AppUtils.catalog.getTestaments().length > item.testament) {
                    Book[] books = AppUtils.catalog.getTestaments()[item.testament].getBooks();
                    if (books.length > item.tome) {
                        Book book = books[item.tome];
                        Chapter[] chapters = book.getChapters();
                        if (chapters.length > item.chapter) {
                            Chapter chapter = chapters[item.chapter];
                            // Replaces the cached bookmark's symbol with the catalog book id; the
                            // symbol view was already set from the old value, so the new id shows
                            // on the next bind of this row.
                            item.sigl = book.getId();

                            // A missing, empty or "0" verse gets the chapter-only label; otherwise
                            // the verse is appended, e.g. name "X", title "3", verse "5" gives "X
                            // 3, 5".
                            if (item.verse == null || item.verse.length() == 0 || item.verse.equals("0")) {
                                chapterNameAndNumber = String.format("%s %s", book.getName(), chapter.getTitle());
                            } else {
                                chapterNameAndNumber = String.format("%s %s, %s", book.getName(), chapter.getTitle(), item.verse);
                            }
                        }
                    }
                }
                chapterNameTextView.setText(chapterNameAndNumber);
                chapterTextTextView.setText(item.text);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the deletion to the activity with the verse as a string, or "0"
                        // when it is null. When that result arrives, the cache is rebuilt and the
                        // list redrawn again.
                        activity.removeBookmark(item,
                                null, item.verse == null ? "0" : "" + item.verse, new ApiCalls.ResponseListener() {
                                    @Override
                                    public void onResult(String result) {
                                        bookmarks = null;
                                        getBookmarks(); // reload
                                        notifyDataSetChanged();
                                    }
                                });

                        // The local removal does not wait for the callback, so the row goes away
                        // at once. Clearing the cache makes getCount and getItem reload the
                        // shortened list.
                        BookmarkStore.removeBookmark(getActivity(), item);
                        bookmarks = null;
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same sorted cache the adapter shows, so the opened
                // bookmark matches the tapped row.
                Verse bookmark = getBookmarks().get(position);
                activity.openBookmark(bookmark, true);
            }
        });

        if(!bookmarksLoaded && AppSettings.hasUserId(getContext())) {
            ApiCalls.listBookmarks(getContext(), null, null, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String result) {
                    // A null result leaves the local list as it is.
                    if(result == null) return;
                    try {
                        List<VerseRecord> serverBookmarks = null;

                        // A successful response is a JSON array of records. Any other body makes
                        // Gson throw, which leaves serverBookmarks null and sends handling to the
                        // error branch.
                        try {
                            Gson gson = new Gson();
                            serverBookmarks = new ArrayList<>(
                                    Arrays.asList(gson.fromJson(result, VerseRecord[].class)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (serverBookmarks != null) {
                            // Merges the server records into local storage, then clears the cache
                            // so the adapter rebuilds it from the merged store.
                            BookmarkStore.syncBookmarks(getContext(), serverBookmarks);
                            bookmarks = null;
                            bookmarksLoaded = true;
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                        else {
                            // Error bodies are read as an object whose "error" member may hold a
                            // message and a code. Without "error", getJSONObject throws and the
                            // outer catch ends handling.
                            JSONObject response = new JSONObject(result);

                            String message = getString(R.string.unknown_error);
                            int code = 0;
                            JSONObject error = response.getJSONObject("error");
                            if(error != null) {
                                if (error.has("message"))
                                    message = error.getString("message");
                                if (error.has("code"))
                                    code = error.getInt("code");
                            }
                            System.out.println(message);
                            // Only this code is shown to the user as an error with its message;
                            // every other error is only printed.
                            if(code == 20002) {
                                activity.showErrorWithCode(getString(R.string.error_title), code, message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return view;
    }

}
