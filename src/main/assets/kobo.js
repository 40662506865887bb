/*VERSION:1*/
/*
 * Reader page script. The reader calls these functions through "javascript:" URLs; the page
 * answers through the bridge objects "device" (reading events) and "selection" (highlights).
 *
 * A chapter is laid out in CSS columns one screen wide (two columns per screen in the two-page
 * layout) and shown one screen at a time by scrolling sideways. Page callbacks report
 * (page count, anchor, page index). The anchor is "path:offset": the element path and character
 * offset of the first character on the page, so a position survives a new layout.
 */
var Reader = {
    width: 0,
    height: 0,
    margin: 16,
    layout: 0,
    pageCount: 1,
    pageIndex: 0,
    shouldUpdateBookmark: true,
    notes: {}
};

Reader.setColumns = function (layout, width, height) {
    var w = window.innerWidth || width || 320;
    var h = window.innerHeight || height || 480;
    var m = Reader.margin;
    var columns = layout == 1 ? 2 : 1;
    Reader.width = w;
    Reader.height = h;
    Reader.layout = layout;
    var html = document.documentElement, body = document.body;
    html.style.margin = "0";
    html.style.padding = "0";
    html.style.height = h + "px";
    html.style.overflow = "hidden";
    body.style.margin = "0";
    body.style.padding = m + "px " + m + "px";
    body.style.boxSizing = "border-box";
    body.style.height = h + "px";
    body.style.overflow = "visible";
    var columnWidth = (w / columns) - 2 * m;
    body.style.webkitColumnWidth = columnWidth + "px";
    body.style.columnWidth = columnWidth + "px";
    body.style.webkitColumnGap = 2 * m + "px";
    body.style.columnGap = 2 * m + "px";
    body.style.webkitColumnFill = "auto";
    body.style.columnFill = "auto";
    var images = document.getElementsByTagName("img");
    for (var i = 0; i < images.length; i++) {
        images[i].style.maxWidth = columnWidth + "px";
        images[i].style.maxHeight = (h - 2 * m) + "px";
    }
    var total = Math.max(html.scrollWidth, body.scrollWidth);
    Reader.pageCount = Math.max(1, Math.ceil((total - 2) / w));
};

Reader.clampPage = function (index) {
    return Math.max(0, Math.min(Reader.pageCount - 1, index));
};

Reader.showPage = function (index) {
    Reader.pageIndex = Reader.clampPage(index);
    window.scrollTo(Reader.pageIndex * Reader.width, 0);
};

/** The page a client rectangle of the current layout lies on. */
Reader.pageOfRect = function (rect) {
    return Reader.clampPage(Math.floor((rect.left + window.pageXOffset + 1) / Reader.width));
};

Reader.pageOfPoint = function (point) {
    var range = document.createRange();
    range.setStart(point.node, point.offset);
    range.setEnd(point.node, point.offset);
    var rects = range.getClientRects();
    var rect = rects.length > 0 ? rects[0] : null;
    if (!rect && point.node.nodeType === 3 && point.offset < point.node.nodeValue.length) {
        range.setEnd(point.node, point.offset + 1);
        rect = range.getBoundingClientRect();
    }
    if (!rect) {
        rect = (point.node.nodeType === 1 ? point.node : point.node.parentNode).getBoundingClientRect();
    }
    return Reader.pageOfRect(rect);
};

/** "path:offset" of the first character on the current page, or "" for a page with no text. */
Reader.anchor = function () {
    var blocks = PageUtil.textBlocks(PageUtil.contentRoot());
    var left = Reader.pageIndex * Reader.width, right = left + Reader.width;
    for (var i = 0; i < blocks.length; i++) {
        var nodes = PageUtil.textNodes(blocks[i]);
        for (var j = 0; j < nodes.length; j++) {
            var range = document.createRange();
            range.selectNodeContents(nodes[j]);
            var rects = range.getClientRects();
            for (var k = 0; k < rects.length; k++) {
                var x = rects[k].left + window.pageXOffset;
                if (x >= left - 1 && x < right - 1 && rects[k].width > 0) {
                    var offset = Reader.firstOffsetOnPage(nodes[j], left);
                    return PageUtil.pathOf(blocks[i]) + ":" + PageUtil.offsetIn(blocks[i], nodes[j], offset);
                }
            }
        }
    }
    return "";
};

Reader.firstOffsetOnPage = function (node, left) {
    var lo = 0, hi = node.nodeValue.length;
    var range = document.createRange();
    while (lo < hi) {
        var mid = (lo + hi) >> 1;
        range.setStart(node, mid);
        range.setEnd(node, Math.min(mid + 1, node.nodeValue.length));
        var rect = range.getBoundingClientRect();
        if (rect.left + window.pageXOffset >= left - 1) {
            hi = mid;
        } else {
            lo = mid + 1;
        }
    }
    return lo;
};

Reader.pageOfAnchor = function (anchor) {
    var sep = anchor.lastIndexOf(":");
    var path = sep >= 0 ? anchor.substring(0, sep) : anchor;
    var offset = sep >= 0 ? parseInt(anchor.substring(sep + 1), 10) || 0 : 0;
    var el = PageUtil.elementAt(path);
    if (!el) {
        return -1;
    }
    return Reader.pageOfPoint(PageUtil.pointIn(el, offset));
};

Reader.reportPage = function () {
    device.pageReady(Reader.pageCount, Reader.anchor(), Reader.pageIndex);
};

Reader.reportBookmark = function () {
    device.finishedUpdateBookmark(Reader.pageCount, Reader.anchor(), Reader.pageIndex);
};

Reader.applyHighlight = function (h) {
    var start = PageUtil.elementAt(h.startElementPath);
    var end = PageUtil.elementAt(h.endElementPath);
    if (!start || !end) {
        return false;
    }
    var from = PageUtil.pointIn(start, h.startCharOffset);
    var to = PageUtil.pointIn(end, h.endCharOffset);
    var range = document.createRange();
    range.setStart(from.node, from.offset);
    range.setEnd(to.node, to.offset);
    var marks = PageUtil.wrapRange(range, h.highlightID, h.isAnnotation);
    if (h.isAnnotation) {
        Reader.notes[h.highlightID] = true;
    }
    return marks.length > 0;
};

Reader.setNight = function (night) {
    document.documentElement.className = night ? "night" : "day";
};

function v1_setupChapter(highlights, progress, highlightId, location, layout, nightMode, width, height) {
    try {
        Reader.setNight(nightMode);
        Reader.notes = {};
        for (var i = 0; i < highlights.length; i++) {
            if (!highlights[i].isDeleted) {
                Reader.applyHighlight(highlights[i]);
            }
        }
        Reader.setColumns(layout, width, height);
        var page = 0;
        var marks = highlightId ? PageUtil.marksOf(highlightId) : [];
        if (location === "GO_TO_LAST_PAGE") {
            page = Reader.pageCount - 1;
        } else if (marks.length > 0) {
            page = Reader.pageOfRect(marks[0].getBoundingClientRect());
        } else if (location && Reader.pageOfAnchor(location) >= 0) {
            page = Reader.pageOfAnchor(location);
        } else if (parseFloat(progress) > 0) {
            page = Math.floor(parseFloat(progress) * Reader.pageCount);
        }
        Reader.showPage(page);
        Reader.reportPage();
    } catch (e) {
        device.print("v1_setupChapter: " + e);
        device.reportError();
    }
}

function v1_goPageCallPageReady(index, pageId, unused, layout) {
    Reader.showPage(index);
    Reader.reportPage();
}

function v1_goPage(index, layout) {
    Reader.showPage(index);
    if (Reader.shouldUpdateBookmark) {
        Reader.reportBookmark();
    }
}

function v1_updateBookmark(layout) {
    Reader.reportBookmark();
}

function v1_setShouldUpdateBookmark(shouldUpdate) {
    Reader.shouldUpdateBookmark = shouldUpdate == 1;
}

function setNightMode(nightMode, notify) {
    Reader.setNight(nightMode);
    if (notify) {
        device.turnOnNightModeDone(nightMode);
    }
}

/** Ids of the notes with a mark on the current page. */
Reader.notesOnPage = function () {
    var ids = [];
    for (var id in Reader.notes) {
        var marks = PageUtil.marksOf(id);
        for (var i = 0; i < marks.length; i++) {
            if (Reader.pageOfRect(marks[i].getBoundingClientRect()) === Reader.pageIndex) {
                ids.push(id);
                break;
            }
        }
    }
    return ids;
};

function anyAnnotationsOnThePage() {
    selection.currentPageHasAnnotations(Reader.notesOnPage().length > 0);
}

function getAllAnnotationsOnThePage(layout) {
    selection.getAllAnnotationsDone(Reader.notesOnPage().join(" "));
}

function addAnnotatedStyle(ids) {
    for (var i = 0; i < ids.length; i++) {
        var marks = PageUtil.marksOf(ids[i]);
        for (var j = 0; j < marks.length; j++) {
            if (marks[j].className.indexOf("hl-note") < 0) {
                marks[j].className += " hl-note";
            }
        }
        if (marks.length > 0) {
            Reader.notes[ids[i]] = true;
        }
    }
}

function deleteHighlights(ids) {
    for (var i = 0; i < ids.length; i++) {
        var marks = PageUtil.marksOf(ids[i]);
        for (var j = 0; j < marks.length; j++) {
            PageUtil.unwrap(marks[j]);
        }
        delete Reader.notes[ids[i]];
    }
}

/** x and y are page pixels inside the web view. Opens the highlight menu, or the page menu. */
function findContextMenuItemsUnderPoint(x, y) {
    var el = document.elementFromPoint(x, y);
    while (el && !PageUtil.isMark(el)) {
        el = el.parentNode;
    }
    selection.showContextMenu(el ? el.getAttribute("data-hl") : "");
}

/**
 * Marks the text the selector chose: startOffset and length count characters in the text of the
 * snippet's blocks, in order.
 */
function highlightSelectionFromSnippet(snippet, startOffset, length, isAnnotation, highlightId, layout) {
    try {
        var blocks = [];
        for (var i = 0; i < snippet.paths.length; i++) {
            var el = PageUtil.elementAt(snippet.paths[i]);
            if (el) {
                blocks.push(el);
            }
        }
        var start = Reader.locate(blocks, startOffset);
        var end = Reader.locate(blocks, startOffset + length);
        if (!start || !end) {
            selection.saveHighlightError(true);
            return;
        }
        var h = {
            highlightID: highlightId,
            isAnnotation: isAnnotation,
            startElementPath: PageUtil.pathOf(start.block),
            startChildOffset: 0,
            startCharOffset: start.offset,
            startDependencyID: PageUtil.dependencyId(start.block),
            endElementPath: PageUtil.pathOf(end.block),
            endChildOffset: 0,
            endCharOffset: end.offset,
            endDependencyID: PageUtil.dependencyId(end.block),
            isDeleted: false
        };
        if (!Reader.applyHighlight(h)) {
            selection.saveHighlightError(true);
            return;
        }
        var marks = PageUtil.marksOf(highlightId);
        h.chapterProgress = (Reader.pageOfRect(marks[0].getBoundingClientRect()) + 0.5) / Reader.pageCount;
        selection.saveHighlight(JSON.stringify(h));
        selection.finishedApplyingHighlight(false);
    } catch (e) {
        device.print("highlightSelectionFromSnippet: " + e);
        selection.saveHighlightError(true);
    }
}

/** The block and the offset in its text of a character offset in the blocks' joined text. */
Reader.locate = function (blocks, offset) {
    var count = 0;
    for (var i = 0; i < blocks.length; i++) {
        var len = PageUtil.textOf(blocks[i]).length;
        if (offset <= count + len) {
            return { block: blocks[i], offset: offset - count };
        }
        count += len;
    }
    return null;
};
