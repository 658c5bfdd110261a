// Tap-to-translate for lesson pages. A tapped word goes to the app through the
// JavaScript interface that WebViewBase adds under the name "TextSelection" (jsSelectWord);
// script errors go to its jsError.
(function () {
    var WORD_CHAR = /[A-Za-z0-9'\u2019-]/;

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
        var range = document.caretRangeFromPoint ? document.caretRangeFromPoint(x, y) : null;
        if (!range) return "";
        var node = range.startContainer, offset = range.startOffset;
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
})();
