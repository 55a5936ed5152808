/*
 * Shows the user's notes from NoteStore in a ListView, ordered by where each note falls in
 * AppUtils.catalog, and lets the user open a note's verse or delete the note. getNotes builds the
 * sorted list on demand together with a cache of catalog positions; setting notes to null makes
 * the next call rebuild both, which the delete callback and the server refresh rely on.
 * findPosition turns a note's sigl into testament, book and chapter indexes, used both for sorting
 * and for building the Verse passed to openBookmark. When the user has an id, ApiCalls.listNotes
 * replaces the stored notes and refreshes the adapter.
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import pl.evrelia.pismoswiete.activities.MainActivity;
import pl.evrelia.pismoswiete.content.Annotation;
import pl.evrelia.pismoswiete.content.Book;
import pl.evrelia.pismoswiete.content.Chapter;
import pl.evrelia.pismoswiete.content.Testament;
import pl.evrelia.pismoswiete.content.Verse;
import pl.evrelia.pismoswiete.data.ApiCalls;
import pl.evrelia.pismoswiete.data.AppSettings;
import pl.evrelia.pismoswiete.data.AppUtils;
import pl.evrelia.pismoswiete.data.NoteStore;
import pl.evrelia.pismoswiete.views.CustomTextView;
import pl.pismoswiete.standard.R;

/**
 * Lists the user's notes in catalog order (testament, book, chapter, then sigl.verse), refreshing
 * them from the server at most once per fragment instance.
 */
public class NotesFragment extends BaseFragment {

    /**
     * Holds zero-based indexes of a note's place in the catalog; when nothing matches, book and
     * chapter stay null and the indexes keep the values where the search stopped.
     */
    private class NotePosition {
        public int testamentIndex;  // index testamentu w kolecji
        public int tomeIndex;       // index tomu w testamencie
        public int chapterIndex;    // index rozdziału w tomie
        public Book book;           // tom do którego odwołuje się adnotacja
        public Chapter chapter;     // rozdział do którego odwołuje się adnotacja
    }

    /**
     * Results are cached in positions, which getNotes creates, so this must not run before
     * getNotes; the HashMap lookup uses Annotation's equals and hashCode. Example: a note in the
     * third chapter of the second book of the second testament gives indexes 1, 1 and 2.
     */
    private NotePosition findPosition(Annotation note) {
        if (positions.containsKey(note)) {
            return positions.get(note);
        }
        NotePosition position = new NotePosition();
        for (Testament testament : AppUtils.catalog.getTestaments()) {
            // Reset for each testament, so tomeIndex counts books within the current testament
            // only.
            position.tomeIndex = 0;
            for (Book book : testament.getBooks()) {
                if (note.sigl.tome.equals(book.getId())) {
                    position.book = book;
                    // Reset only when a book id matches, so chapterIndex counts chapters within
                    // that book.
                    position.chapterIndex = 0;
                    for (Chapter chapter : position.book.getChapters()) {
                        // The chapter is matched by its title against sigl.chapter.
                        if (chapter.getTitle().equals(note.sigl.chapter)) {
                            position.chapter = chapter;
                            break;
                        }
                        position.chapterIndex++;
                    }
                    // If the book matched but no chapter title did, the search continues, so book
                    // may stay set while chapter is null.
                    if (position.chapter != null) {
                        break;
                    }
                }
                position.tomeIndex++;
            }
            if (position.chapter != null) {
                break;
            }
            // Advanced only past testaments with no match; if nothing matches anywhere, it ends
            // equal to the number of testaments, so such notes sort after every matched note.
            position.testamentIndex++;
        }
        // Misses are cached too, so an unmatched note is not searched again until positions is
        // recreated.
        positions.put(note, position);
        return position;
    }

    /**
     * Null means the sorted list must be rebuilt from NoteStore on the next getNotes call.
     */
    private List<Annotation> notes;
    /**
     * Recreated together with notes, so positions are recomputed after every reload.
     */
    private HashMap<Annotation,NotePosition> positions;
    /**
     * Set only after a server list was parsed and stored; a failed fetch leaves it false, so the
     * fetch runs again when the view is next created.
     */
    private boolean notesLoaded;

    private List<Annotation> getNotes() {
        if (notes == null) {
            notes = new ArrayList<>();
            positions = new HashMap<>();
            notes.addAll(NoteStore.getNotes(getActivity()));
            // The raw Comparator receives Objects and casts them to Annotation. Ordering is by
            // testament, then book, then chapter index, each found through findPosition, which
            // also fills the position cache while sorting.
            Collections.sort(notes, new Comparator() {
                public int compareNotes(Annotation annotation1, Annotation annotation2) {
                    NotePosition position1 = findPosition(annotation1);
                    NotePosition position2 = findPosition(annotation2);
                    if (position1.testamentIndex != position2.testamentIndex) {
                        return new Integer(position1.testamentIndex).compareTo(position2.testamentIndex);
                    }
                    if (position1.tomeIndex != position2.tomeIndex) {
                        return new Integer(position1.tomeIndex).compareTo(position2.tomeIndex);
                    }
                    if (position1.chapterIndex != position2.chapterIndex) {
                        return new Integer(position1.chapterIndex).compareTo(position2.chapterIndex);
                    }
                    // Ties within one chapter are broken by sigl.verse as a number, so "10" sorts
                    // after "9"; if either side fails to parse, the two count as equal.
                    try {
                        int verse1 = Integer.parseInt(annotation1.sigl.verse);
                        int verse2 = Integer.parseInt(annotation2.sigl.verse);
                        // Example: verses "9" and "10" compare as 9 < 10, so 9 comes first; "5a"
                        // throws NumberFormatException and gives 0.
                        return new Integer(verse1).compareTo(verse2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }

                public int compare(Object o1, Object o2) {
                    return compareNotes((Annotation)o1, (Annotation)o2);
                }
            });
        }
        return this.notes;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity)getActivity();

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.notes_fragment, container, false);
        view.setBackgroundColor(AppSettings.getNightMode(getContext()) ? Color.BLACK : Color.WHITE);
        final CustomTextView noNotesView = (CustomTextView) view.findViewById(R.id.textNoNotes);
        noNotesView.setTextColor(ContextCompat.getColor(getContext(), AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));
        final ListView listView = (ListView) view.findViewById(R.id.listNotes);
        // Every adapter call goes through getNotes, so after notes is nulled the next call
        // rebuilds the list.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                int count = NotesFragment.this.getNotes().size();
                // Also shows the empty text when the count is 0 and hides it otherwise, since the
                // list asks for the count on each refresh.
                noNotesView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
                return count;
            }

            @Override
            public Object getItem(int position) {
                return NotesFragment.this.getNotes().get(position);
            }

            @Override
            public long getItemId(int position) {
                // All ids are 0; the item click below uses the position instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View noteView = convertView;
                // A recycled row gets every field set again below, so it shows nothing of its
                // previous note.
                if (noteView == null) {
                    noteView = inflater.inflate(R.layout.note_item, parent, false);
                }
                final Annotation item = (Annotation) getItem(position);
                TextView symbolView = (TextView)noteView.findViewById(R.id.textTomeSymbol);
                TextView nameView = (TextView)noteView.findViewById(R.id.textChapterName);
                TextView textView = (TextView)noteView.findViewById(R.id.textChapterText);
                textView.setTextColor(ContextCompat.getColor(getContext(), AppSettings.getNightMode(getContext()) ? R.color.white : R.color.blue));
                ImageButton deleteButton = (ImageButton) noteView.findViewById(R.id.buttonDelete);

                NotePosition notePosition = findPosition(item);

                symbolView.setText(item.sigl.tome);
                // Row title is "<book name> <chapter title>, <sigl.verse>", or empty when no book
                // matched.
                nameView.setText(notePosition.book != null ? String.format("%s %s, %s", notePosition.book.getName(), notePosition.chapter != null ? notePosition.chapter.getTitle() : "", item.sigl.verse) : "");
                // Line breaks become spaces before truncating, so the preview is one run of text.
                textView.setText(AppUtils.truncate(item.content.replaceAll("\n", " ")));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whatever the response, the callback drops the cached list, rebuilds it
                        // from NoteStore and notifies the adapter, which updates the count and the
                        // empty text.
                        activity.removeNote(item, item.sigl.verse, new ApiCalls.ResponseListener() {
                            @Override
                            public void onResult(String response) {
                                NotesFragment.this.notes = null;
                                NotesFragment.this.getNotes();
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
                return noteView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from getNotes, so the position matches the adapter's order.
                Annotation item = NotesFragment.this.getNotes().get(position);
                NotePosition notePosition = findPosition(item);
                // Notes without a matched book and chapter ignore the tap.
                if (notePosition.book != null && notePosition.chapter != null) {
                    // The "0" verse is replaced straight away by sigl.verse.
                    Verse verse = new Verse(notePosition.testamentIndex, notePosition.tomeIndex, notePosition.chapterIndex, "0");
                    verse.verse = item.sigl.verse;
                    activity.openBookmark(verse, false);
                }
            }
        });
        // Skipped without a stored user id; the local notes are still shown.
        if (!notesLoaded && AppSettings.hasUserId(getContext())) {
            ApiCalls.listNotes(getContext(), null, null, new ApiCalls.ResponseListener() {
                @Override
                public void onResult(String response) {
                    if (response != null) {
                        try {
                            Gson gson = new Gson();
                            Annotation[] array = null;
                            ArrayList<Annotation> list = null;
                            try {
                                // A reply that is not a JSON array makes Gson throw, leaving list
                                // null so the error branch below runs.
                                array = gson.fromJson(response, Annotation[].class);
                                list = new ArrayList(Arrays.asList(array));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (list != null) {
                                // The store is replaced before notes is nulled, so the notify
                                // rebuilds the list from the new contents.
                                NoteStore.replaceNotes(getContext(), null, null, list);
                                NotesFragment.this.notes = null;
                                NotesFragment.this.notesLoaded = true;
                                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                            } else {
                                String message = null;
                                int code = 0;
                                // getJSONObject throws when there is no "error" object, and the
                                // outer catch then only prints the trace.
                                JSONObject object = new JSONObject(response);
                                message = getString(R.string.unknown_error);
                                JSONObject error = object.getJSONObject("error");
                                if (error != null) {
                                    if (error.has("message")) {
                                        message = error.getString("message");
                                    }
                                    if (error.has("code")) {
                                        code = error.getInt("code");
                                    }
                                }
                                System.out.println(message);
                                // Only code 20002 reaches the user; every other error message is
                                // just printed.
                                if (code == 20002) {
                                    activity.showErrorWithCode(getString(R.string.error_title), code, message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
        return view;
    }
}
