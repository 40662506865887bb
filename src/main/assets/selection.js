/*VERSION:1*/
/*
 * Text selection. On the reader page, getSnippetForSelection hands the blocks of text on the
 * current page to the selector. On the selector page (the snippet's HTML alone), the text is cut
 * into word, punctuation and whitespace spans whose rectangles go to the "selection" bridge; the
 * chosen spans come back as a character offset and length in the snippet's text.
 */

/**
 * Reader page: sends the current page's text blocks, with blocks around them up to contextChars
 * characters, and at most maxChars characters of HTML.
 */
function getSnippetForSelection(contextChars, maxChars) {
    try {
        var blocks = PageUtil.textBlocks(PageUtil.contentRoot());
        var first = -1, last = -1;
        for (var i = 0; i < blocks.length; i++) {
            var rects = blocks[i].getClientRects();
            for (var k = 0; k < rects.length; k++) {
                if (rects[k].right > 0 && rects[k].left < Reader.width && rects[k].width > 0) {
                    if (first < 0) {
                        first = i;
                    }
                    last = i;
                    break;
                }
            }
        }
        if (first < 0) {
            selection.handleNoTextToSelect();
            return;
        }
        var from = first, to = last;
        var textLength = function () {
            var n = 0;
            for (var j = from; j <= to; j++) {
                n += PageUtil.textOf(blocks[j]).length;
            }
            return n;
        };
        while (textLength() < contextChars && (from > 0 || to < blocks.length - 1)) {
            if (from > 0) {
                from--;
            }
            if (to < blocks.length - 1) {
                to++;
            }
        }
        var html = "", paths = [];
        for (var b = from; b <= to; b++) {
            var piece = blocks[b].outerHTML;
            if (paths.length > 0 && b > last && html.length + piece.length > maxChars) {
                break;
            }
            html += piece;
            paths.push(PageUtil.pathOf(blocks[b]));
        }
        var snippet = {
            innerHTML: html,
            elementSelector: String(first - from),
            screenPixelOffset: 0,
            paths: paths
        };
        selection.startTextSelection(JSON.stringify(snippet));
    } catch (e) {
        device.print("getSnippetForSelection: " + e);
        selection.handleNoTextToSelect();
    }
}

var Selector = { spans: [] };

Selector.kind = function (ch) {
    if (/\s/.test(ch)) {
        return 2;
    }
    return /[\w\u00C0-\uFFFF]/.test(ch) ? 0 : 1;
};

/** Cuts every text node of the body into spans of one kind each. */
Selector.cutText = function () {
    var nodes = PageUtil.textNodes(document.body);
    var spans = [];
    for (var i = 0; i < nodes.length; i++) {
        var text = nodes[i].nodeValue, parent = nodes[i].parentNode;
        var start = 0;
        while (start < text.length) {
            var kind = Selector.kind(text.charAt(start)), end = start + 1;
            while (end < text.length && Selector.kind(text.charAt(end)) === kind && kind !== 1) {
                end++;
            }
            var span = document.createElement("span");
            span.className = "sel-span";
            span.appendChild(document.createTextNode(text.substring(start, end)));
            span.selKind = kind;
            parent.insertBefore(span, nodes[i]);
            spans.push(span);
            start = end;
        }
        parent.removeChild(nodes[i]);
    }
    Selector.spans = spans;
};

Selector.rectsOf = function (span) {
    var result = [], rects = span.getClientRects();
    for (var i = 0; i < rects.length; i++) {
        result.push({
            left: Math.round(rects[i].left + window.pageXOffset),
            top: Math.round(rects[i].top + window.pageYOffset),
            width: Math.round(rects[i].width),
            height: Math.round(rects[i].height)
        });
    }
    return { type: span.selKind, rects: result };
};

/**
 * Selector page: waits until the window has a size, then sets the colours and padding, cuts the
 * text into spans, reports them, and scrolls to the block the reader's page started with.
 */
function delayUntilWindowInformationIsUpdatedThenPreprocessBody(elementSelector, pixelOffset, textColor, backgroundColor, nightMode, width, height, padding) {
    if (!window.innerWidth || !document.body) {
        setTimeout(function () {
            delayUntilWindowInformationIsUpdatedThenPreprocessBody(elementSelector, pixelOffset, textColor, backgroundColor, nightMode, width, height, padding);
        }, 50);
        return;
    }
    try {
        var body = document.body;
        body.style.margin = "0";
        body.style.padding = padding + "px";
        body.style.color = "#" + textColor;
        body.style.backgroundColor = "#" + backgroundColor;
        document.documentElement.className = nightMode ? "night" : "day";
        var children = PageUtil.textBlocks(body);
        var target = children[parseInt(elementSelector, 10)] || null;
        Selector.cutText();
        var startRects = [], endRects = [];
        var targetFound = false;
        for (var i = 0; i < Selector.spans.length; i++) {
            var span = Selector.spans[i];
            if (target && !targetFound && target.contains(span)) {
                targetFound = true;
            }
            (targetFound ? endRects : startRects).push(Selector.rectsOf(span));
        }
        selection.reportSpanRects(JSON.stringify(startRects), JSON.stringify(endRects));
        if (target) {
            var top = target.getBoundingClientRect().top + window.pageYOffset;
            selection.scrollTo(0, Math.max(0, Math.round(top + pixelOffset)));
        }
    } catch (e) {
        selection.print("preprocess: " + e);
    }
    selection.finishedPreprocessingBody();
}

/** Selector page: reports the chosen spans as offset, length and text, with the button's action. */
function reportSelectionOffsets(firstSpan, lastSpan, action) {
    var offset = 0, length = 0, text = "";
    for (var i = 0; i < Selector.spans.length && i <= lastSpan; i++) {
        var s = Selector.spans[i].textContent;
        if (i < firstSpan) {
            offset += s.length;
        } else {
            length += s.length;
            text += s;
        }
    }
    selection.reportSelectionOffsetsAndReturn(offset, length, text, action);
}
