/*
 * Named list of books, backed by a raw Vector. sortBooks orders the books by sequence, and
 * getBooks returns them as a new array whose indices Bible.findVerse and Verse.locate use as book
 * positions.
 */
package pl.evrelia.pismoswiete.content;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Testament extends Vector {
    public String name;

    public Testament (String name) {
        this.name = name;
    }

    public void sortBooks() {
        Collections.sort(this, new Comparator<Book>() {
            @Override
            public int compare(Book lhs, Book rhs) {
                // Clamps the difference to -1, 0 or 1; books with equal sequences keep their load
                // order, because Collections.sort is stable.
                return Math.max(-1, Math.min(1, lhs.getSequence() - rhs.getSequence()));
            }
        });
    }

    public Book[] getBooks() {
        Book[] result = new Book[this.size()];
        this.copyInto(result);
        return result;
    }
}
