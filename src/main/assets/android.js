// Tap-to-translate for lesson pages. A tapped word, or a selected one, goes to the app through the
// JavaScript interface that WebViewBase adds under the name "TextSelection" (jsSelectWord);
// script errors go to its jsError.
(function () {
    var WORD_CHAR = /[A-Za-z0-9'\u2019-]/;
    var lastSelected = "";
    var selectionTimer = null;

    function bridge() {
        return window.TextSelection;
    }

    function reportError(message) {
        try {
            if (bridge()) bridge().jsError(String(message));
        } catch (ignored) {
        }
    }

    window.onerror = function (message, source, line) {
        reportError(message + " (" + source + ":" + line + ")");
        return false;
    };

    // The first word of the text, without surrounding punctuation.
    function firstWord(text) {
        var match = /[A-Za-z0-9]+(?:['\u2019-][A-Za-z0-9]+)*/.exec(text || "");
        return match ? match[0] : "";
    }

    function sendWord(word) {
        if (word && bridge()) bridge().jsSelectWord(word);
    }

    // The word of the text node under the point (x, y), or "".
    function wordAt(x, y) {
        var node, offset;
        if (document.caretRangeFromPoint) {
            var range = document.caretRangeFromPoint(x, y);
            if (!range) return "";
            node = range.startContainer;
            offset = range.startOffset;
        } else if (document.caretPositionFromPoint) {
            var position = document.caretPositionFromPoint(x, y);
            if (!position) return "";
            node = position.offsetNode;
            offset = position.offset;
        } else {
            return "";
        }
        if (!node || node.nodeType !== 3) return "";
        var text = node.data, start = offset, end = offset;
        while (start > 0 && WORD_CHAR.test(text.charAt(start - 1))) start--;
        while (end < text.length && WORD_CHAR.test(text.charAt(end))) end++;
        return firstWord(text.substring(start, end));
    }

    document.addEventListener("click", function (event) {
        try {
            sendWord(wordAt(event.clientX, event.clientY));
        } catch (e) {
            reportError(e && e.message ? e.message : e);
        }
    }, false);

    // A long press selects a word; send it once the selection has settled.
    document.addEventListener("selectionchange", function () {
        if (selectionTimer) clearTimeout(selectionTimer);
        selectionTimer = setTimeout(function () {
            try {
                var word = firstWord(String(window.getSelection()));
                if (word && word !== lastSelected) sendWord(word);
                lastSelected = word;
            } catch (e) {
                reportError(e && e.message ? e.message : e);
            }
        }, 500);
    }, false);
})();
