/*VERSION:1*/
/*
 * Helpers shared by the reader page (kobo.js) and the text selector page (selection.js):
 * element paths, character offsets inside an element's text, and highlight marks.
 *
 * A path lists, from the content root down, the index of each element among its parent's
 * element children, e.g. "2/0/5". Highlight marks (span.hl-mark) are skipped when counting, and
 * offsets count the characters of an element's text nodes, so marks change neither paths nor
 * offsets.
 */
var PageUtil = (function () {
    var MARK_CLASS = "hl-mark";

    function isMark(node) {
        return node && node.nodeType === 1 && node.tagName === "SPAN" &&
            (" " + node.className + " ").indexOf(" " + MARK_CLASS + " ") >= 0;
    }

    function contentRoot() {
        return document.getElementById("book-inner") || document.body;
    }

    function elementChildren(el) {
        var result = [];
        for (var c = el.firstChild; c; c = c.nextSibling) {
            if (c.nodeType === 1 && !isMark(c)) {
                result.push(c);
            }
        }
        return result;
    }

    function pathOf(el) {
        var root = contentRoot();
        var parts = [];
        while (el && el !== root && el.parentNode) {
            if (!isMark(el)) {
                parts.unshift(elementChildren(el.parentNode).indexOf(el));
            }
            el = el.parentNode;
        }
        return el === root ? parts.join("/") : null;
    }

    function elementAt(path) {
        var el = contentRoot();
        if (path === null || path === undefined || path === "") {
            return el;
        }
        var parts = String(path).split("/");
        for (var i = 0; i < parts.length && el; i++) {
            el = elementChildren(el)[parseInt(parts[i], 10)];
        }
        return el || null;
    }

    function isSkipped(node) {
        for (var p = node.parentNode; p; p = p.parentNode) {
            if (p.nodeType === 1 && (p.tagName === "SCRIPT" || p.tagName === "STYLE")) {
                return true;
            }
        }
        return false;
    }

    /** The text nodes under el, in document order, without script and style text. */
    function textNodes(el) {
        var result = [];
        var walker = document.createTreeWalker(el, NodeFilter.SHOW_TEXT, null, false);
        for (var n = walker.nextNode(); n; n = walker.nextNode()) {
            if (!isSkipped(n)) {
                result.push(n);
            }
        }
        return result;
    }

    function textOf(el) {
        var nodes = textNodes(el), s = "";
        for (var i = 0; i < nodes.length; i++) {
            s += nodes[i].nodeValue;
        }
        return s;
    }

    /** Characters of el's text before the point (node, offset). */
    function offsetIn(el, node, offset) {
        var nodes = textNodes(el), count = 0;
        var before = document.createRange();
        before.setStart(el, 0);
        before.setEnd(node, offset);
        for (var i = 0; i < nodes.length; i++) {
            if (nodes[i] === node) {
                return count + offset;
            }
            if (before.comparePoint(nodes[i], nodes[i].nodeValue.length) !== 0) {
                break;
            }
            count += nodes[i].nodeValue.length;
        }
        return count;
    }

    /** The (node, offset) at a character offset of el's text; the end of the text if past it. */
    function pointIn(el, charOffset) {
        var nodes = textNodes(el), count = 0;
        for (var i = 0; i < nodes.length; i++) {
            var len = nodes[i].nodeValue.length;
            if (charOffset <= count + len) {
                return { node: nodes[i], offset: Math.max(0, charOffset - count) };
            }
            count += len;
        }
        if (nodes.length > 0) {
            var last = nodes[nodes.length - 1];
            return { node: last, offset: last.nodeValue.length };
        }
        return { node: el, offset: 0 };
    }

    /** The nearest element holding the node that is not a highlight mark. */
    function ownerElement(node) {
        var el = node.nodeType === 1 ? node : node.parentNode;
        while (el && isMark(el)) {
            el = el.parentNode;
        }
        return el;
    }

    function dependencyId(el) {
        for (var p = el; p && p.nodeType === 1; p = p.parentNode) {
            if (p.id) {
                return p.id;
            }
        }
        return "";
    }

    /** Wraps every piece of text inside the range in a mark; returns the marks. */
    function wrapRange(range, id, note) {
        var marks = [];
        var nodes = textNodes(range.commonAncestorContainer.nodeType === 3 ?
            range.commonAncestorContainer.parentNode : range.commonAncestorContainer);
        for (var i = 0; i < nodes.length; i++) {
            var n = nodes[i];
            if (!range.intersectsNode(n)) {
                continue;
            }
            var start = n === range.startContainer ? range.startOffset : 0;
            var end = n === range.endContainer ? range.endOffset : n.nodeValue.length;
            if (end <= start) {
                continue;
            }
            var piece = n;
            if (end < piece.nodeValue.length) {
                piece.splitText(end);
            }
            if (start > 0) {
                piece = piece.splitText(start);
            }
            var mark = document.createElement("span");
            mark.className = MARK_CLASS + (note ? " hl-note" : "");
            mark.setAttribute("data-hl", id);
            piece.parentNode.insertBefore(mark, piece);
            mark.appendChild(piece);
            marks.push(mark);
        }
        return marks;
    }

    function marksOf(id) {
        var all = document.getElementsByClassName(MARK_CLASS), result = [];
        for (var i = 0; i < all.length; i++) {
            if (all[i].getAttribute("data-hl") === id) {
                result.push(all[i]);
            }
        }
        return result;
    }

    function unwrap(mark) {
        var parent = mark.parentNode;
        while (mark.firstChild) {
            parent.insertBefore(mark.firstChild, mark);
        }
        parent.removeChild(mark);
        parent.normalize();
    }

    /** Elements holding text directly (or in highlight marks), outermost first, in document order. */
    function textBlocks(root) {
        var blocks = [];
        (function visit(el) {
            for (var c = el.firstChild; c; c = c.nextSibling) {
                if ((c.nodeType === 3 || isMark(c)) && /\S/.test(c.textContent) && !isSkipped(c)) {
                    blocks.push(el);
                    return;
                }
            }
            var children = elementChildren(el);
            for (var i = 0; i < children.length; i++) {
                var tag = children[i].tagName;
                if (tag !== "SCRIPT" && tag !== "STYLE") {
                    visit(children[i]);
                }
            }
        })(root);
        return blocks;
    }

    return {
        MARK_CLASS: MARK_CLASS,
        isMark: isMark,
        contentRoot: contentRoot,
        pathOf: pathOf,
        elementAt: elementAt,
        textNodes: textNodes,
        textOf: textOf,
        offsetIn: offsetIn,
        pointIn: pointIn,
        ownerElement: ownerElement,
        dependencyId: dependencyId,
        wrapRange: wrapRange,
        marksOf: marksOf,
        unwrap: unwrap,
        textBlocks: textBlocks
    };
})();
