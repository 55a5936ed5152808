/* Chapter page helpers. The app calls these through javascript: URLs; links and verse taps
   go back to the app as relative addresses (verse-N, note-N, bookmark-N, toggle-bookmark). */

function verseSpan(verse) {
    var start = document.querySelector('.sigl-start[data-sigl="' + verse + '"]');
    var node = start ? start.nextElementSibling : null;
    return node && node.classList.contains('werset') ? node : null;
}

function addMarker(kind, cls, verse) {
    if (document.getElementById(kind + '-' + verse)) {
        return;
    }
    var span = verseSpan(verse);
    if (span) {
        var a = document.createElement('a');
        a.id = kind + '-' + verse;
        a.className = 'link ' + cls;
        a.setAttribute('href', kind + '-' + verse);
        span.appendChild(a);
    }
}

function removeMarker(kind, verse) {
    var a = document.getElementById(kind + '-' + verse);
    if (a) {
        a.parentNode.removeChild(a);
    }
}

function addBookmark(verse) { addMarker('bookmark', 'bookmarkinline', verse); }

function deleteBookmark(verse) { removeMarker('bookmark', verse); }

function addNote(verse) { addMarker('note', 'note', verse); }

function deleteNote(verse) { removeMarker('note', verse); }

function bookmarkAdded(added) {
    var links = document.querySelectorAll('.toggle-bookmark');
    for (var i = 0; i < links.length; i++) {
        links[i].classList.toggle('active', !!added);
    }
}

function clearVerseSelection() {
    var selected = document.querySelectorAll('.werset.selected');
    for (var i = 0; i < selected.length; i++) {
        selected[i].classList.remove('selected');
    }
}

/* Note: this replaces window.scrollTo on the page; the functions below use scrollIntoView. */
function scrollTo(id) {
    var element = document.getElementById(id);
    if (element) {
        element.scrollIntoView();
    }
}

function scrollToPericope(title) {
    var titles = document.querySelectorAll('.perykopa');
    for (var i = 0; i < titles.length; i++) {
        if (titles[i].textContent.trim() == String(title).trim()) {
            titles[i].scrollIntoView();
            return;
        }
    }
}

function scrollToVerse(verse) {
    var span = verseSpan(verse);
    if (span) {
        span.scrollIntoView();
    }
}

function highlightSearchResults(query) {
    if (!query || query == 'null') {
        return;
    }
    var needle = String(query).trim().toLowerCase();
    if (needle.length == 0) {
        return;
    }
    var verses = document.querySelectorAll('.werset, .perykopa');
    for (var i = 0; i < verses.length; i++) {
        var walker = document.createTreeWalker(verses[i], NodeFilter.SHOW_TEXT, null, false);
        var nodes = [];
        while (walker.nextNode()) {
            nodes.push(walker.currentNode);
        }
        for (var j = 0; j < nodes.length; j++) {
            var node = nodes[j];
            var index = node.nodeValue.toLowerCase().indexOf(needle);
            while (index > -1) {
                var match = node.splitText(index);
                node = match.splitText(needle.length);
                var mark = document.createElement('span');
                mark.className = 'highlight';
                match.parentNode.replaceChild(mark, match);
                mark.appendChild(match);
                index = node.nodeValue.toLowerCase().indexOf(needle);
            }
        }
    }
}

document.addEventListener('click', function (event) {
    if (event.target.closest('a')) {
        return;
    }
    var verse = event.target.closest('.werset');
    if (verse) {
        clearVerseSelection();
        verse.classList.add('selected');
        window.location.href = 'verse-' + verse.getAttribute('data-werset');
    }
});
