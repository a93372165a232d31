/*
 * Builds JavaScript source as Java strings and runs it in an Android WebView by loading
 * javascript: URLs, to lay a chapter out as screen-wide columns, count and move between pages,
 * draw, recolor and unwrap highlight and note spans, mark a search hit, and send selected text,
 * rects and page numbers back through the page's window.JSInterface bridge. Most String-returning
 * builders yield one function definition; insertHighlightNote loads them all, then defines and
 * calls highlight(), which calls those helpers by name, so they must already be defined in the
 * page when it runs. insertHighlightNote first copies its arguments into the public fields, and
 * insertSpan, getHighlightIdentifier and calculateIndexes bake those fields into the source they
 * build. Most void methods load a definition and then a call to it, while the pagination builders
 * return statement fragments that define d, scrollWidth, screenWidth, pageWidth and pageCount for
 * an enclosing function.
 */
package com.cylanix.tookbook.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cylanix.tookbook.library.ui.ReadBookActivity;

/**
 * Keeps no WebView of its own: each method takes the WebView it acts on, and the fields below only
 * carry the options of the last insertHighlightNote call into the string builders.
 */
public class JavaScriptFunctions {

	ValueCallback valueCallback=new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {
            Log.w("jsCallback", s);
        }
    };
	
	/**
	 * Read by insertSpan when it picks the span's text color: 0 and 2 take one set of rules, every
	 * other value the other.
	 */
	int theme;
	/**
	 * Spliced raw into the generated script as a number literal, so it must hold digits such as
	 * "120", not quoted text.
	 */
	public String startIndex;
	/**
	 * Same rule as startIndex: raw numeric text that becomes the highlight's end offset in the
	 * script.
	 */
	public String endIndex;
	/**
	 * Switches insertSpan and getHighlightIdentifier between note markup and highlight markup, and
	 * is passed back to the app through drawHighlight and saveRectsForSelection.
	 */
	public boolean isThisNote;
	/**
	 * Color text that calculateIndexes places inside single quotes in its drawHighlight call, so
	 * it must not contain a single quote.
	 */
	public String styleColor;
	/**
	 * Only consulted for notes: when true the note span gets the dotted bottom border, when false
	 * it has no inline style.
	 */
	public boolean applyStyle;
	/**
	 * When true, highlight() still rewrites the markup but skips reporting quote and rects through
	 * saveRectsForSelection.
	 */
	public boolean fromDatabase;

	/**
	 * Takes one of two paths depending on selectionExists, which is spliced raw and so must be the
	 * text "true" or "false". With a live selection, highlight() only measures its body-wide text
	 * offsets and hands them to drawHighlight without touching the markup. Without one, it
	 * rebuilds a range from the start and end character offsets, splices a span into the nearest
	 * common element's HTML and, unless fromDatabase, reports indices, quote and rects to
	 * saveRectsForSelection.
	 */
	public void insertHighlightNote(WebView webview, String start, String end, String selectionExists, String color, boolean isNote, boolean applyStyle, boolean fromDatabase, int theme) {
		Log.d("insertHighlightNote", "called");
		// The fields are set before any builder below runs, because insertSpan,
		// getHighlightIdentifier and calculateIndexes read them while building their source;
		// reordering these lines would bake in the previous call's values.
		this.startIndex = start;
		this.endIndex = end;
		this.isThisNote = isNote;
		this.styleColor = color;
		this.applyStyle = applyStyle;
		this.fromDatabase = fromDatabase;
		this.theme = theme;

		// Each helper is defined as a page-global function before highlight() is defined and
		// called; the order among the helpers does not matter, since JavaScript resolves a
		// function name when it is called, not when the caller is defined.
		webview.loadUrl(calculateIndexes());
		webview.loadUrl(createSelectionAndRange());
		webview.loadUrl(getTextNodesIn());
		webview.loadUrl(getSelectionHtml());
		webview.loadUrl(parents());
		webview.loadUrl(commonAncestor());
		webview.loadUrl(getHtml());
		webview.loadUrl(substrToIndexize());
		webview.loadUrl(getElementDefaultDisplay());
		webview.loadUrl(trimBlockTagsIfNeeded());
		webview.loadUrl(insertSpanWhereNeeded());
		webview.loadUrl(lastInlineBlock());
		webview.loadUrl(firstInlineBlock());
		webview.loadUrl(getHighlightIdentifier());
		// The color argument is used on the Java side to pick the style; note or highlight,
		// styling and theme come from the fields set above.
		webview.loadUrl(insertSpan(color));
		webview.loadUrl(rectsForSelection());
		webview.loadUrl(reverse());
		webview.loadUrl(prepareIndices());
		webview.loadUrl(jsonForRect());
		webview.loadUrl(calculateStartIndexInNode());
		webview.loadUrl(calculateEndIndexInNode());
		webview.loadUrl(countTagsAndSpecChars());
		// Worked example for the rewrite path: parent <p>Hello world</p>, start 6, end 11. The
		// range covers "world"; htmlParent is "<p>Hello world</p>"; startIndex 9 and endIndex 14
		// bracket "world" in that string; the snippet becomes "<span …>world</span>"; after
		// splicing and stripping the outer <p> tags, innerHTML is "Hello <span …>world</span>".
		// rects and quote are read before innerHTML is replaced, because the replacement discards
		// the nodes the selection points at.
		String methodCall = "javascript:function highlight() { " +
				"var start = " + startIndex + "; " +
				"var end = " + endIndex + "; " +
				"var selectionExists = " + selectionExists + "; " +
				"var fromDatabase = " + fromDatabase + "; " +
				"       var range = selectionExists ? window.getSelection().getRangeAt(0) : createSelectionAndRange(document.body, start, end);" +
				"       var sel = window.getSelection();" +
				"       var quote = sel.toString();" +
				"       var rects = rectsForSelection();" +
				"       if (selectionExists) {" +
				"           calculateIndexes(range);" +
				"       }else {" +
				"       var parentNode = commonAncestor(range.startContainer, range.endContainer);" +
				"       var htmlSnippet = getSelectionHtml();" +
				"       var htmlParent = getHtml(parentNode, true);" +
				"var startIndex = calculateStartIndexInNode(range, parentNode, htmlParent);" +
				"var endIndex = calculateEndIndexInNode(range, parentNode, htmlParent);" +
				"htmlSnippet = trimBlockTagsIfNeeded(htmlSnippet);" +
				"htmlSnippet = insertSpanWhereNeeded(htmlSnippet, htmlParent, endIndex, start, end);" +
				"var endingPart = htmlParent.substring(endIndex);" +
				"htmlParent = htmlParent.substring(0, startIndex) + htmlSnippet + endingPart;" +
				"htmlParent = substrToIndexize(htmlParent);" +
				"parentNode.innerHTML = htmlParent;" +
				"if (!fromDatabase) {" +
				"var indices = \"{\" + start + \",\" + end + \"}\";" +
				"var dict = {};" +
				"dict[\"indices\"] = indices;" +
				"dict[\"quote\"] = quote;" +
				"dict[\"rects\"] = rects;" +
				"window.getSelection().removeAllRanges();" +
				"var jsonString = (JSON.stringify(dict));" +
				"window.JSInterface.saveRectsForSelection(jsonString, '" + color + "', " + this.isThisNote + ");" +
				"}" +
				"window.getSelection().empty();" +
				"}" +
				"}";
		// The definition is loaded before the call, since highlight() does not exist in the page
		// until its definition has run.
		webview.loadUrl(methodCall);
		webview.loadUrl("javascript:highlight()");
	}

	/**
	 * Maps a text offset inside node to an offset inside node's HTML string: it measures the text
	 * from the node's start up to the range start, then adds the markup characters that precede
	 * that text position. For <p>Hello world</p> with the range starting at "world", the text
	 * length is 6 and the three characters of "<p>" are added, giving 9, the index of "w".
	 */
	public String calculateStartIndexInNode() {
		Log.d("calculateStartIndex", "called");

		String methodCall = "javascript:function calculateStartIndexInNode(range, node, nodeHtml) {" +
				"var clRange = range.cloneRange();" +
				"clRange.selectNodeContents(node);" +
				"clRange.setEnd(range.startContainer, range.startOffset);" +
				"var startInd = clRange.toString().length;" +
				"var cnt = countTagsAndSpecChars(nodeHtml, startInd);" +
				"return startInd + cnt;" +
				"}";

		return methodCall;
	}


	/**
	 * Same mapping for the range end, but a trailing space in the measured text is dropped so the
	 * span does not cover it, and markup is counted up to the last covered character (endInd - 1)
	 * so that tags right after the selection are not added. For "Hello world" ending after "d",
	 * endInd is 11, the count at 10 is 3, and 14 is returned, the index of "</p>".
	 */
	public String calculateEndIndexInNode() {

		Log.d("calculateEndIndexInNode", "called");

		String methodCall = "javascript:function calculateEndIndexInNode(range, node, nodeHtml) {" +
				"var clRange = range.cloneRange();" +
				"clRange.selectNodeContents(node);" +
				"clRange.setEnd(range.endContainer, range.endOffset);" +
				"var selectedText = clRange.toString();" +
				"var endInd = clRange.toString().length;" +
				"if (selectedText.charAt(endInd - 1) == \" \") {" +
				"endInd = endInd - 1;" +
				"}" +
				"var cnt = countTagsAndSpecChars(nodeHtml, endInd - 1);" +
				"return endInd + cnt;" +
				"}";
		return methodCall;
	}

	/**
	 * Turns body-wide character offsets back into a DOM range by walking the text nodes in
	 * document order and summing their lengths. Example with text nodes "Hello " and "world":
	 * start 6 equals the first node's end, so the start is placed at offset 6 of the first node
	 * rather than 0 of the second; end 11 lands at offset 5 of the second. If end is past all
	 * text, the end stays where selectNodeContents put it. The range also replaces the window
	 * selection, which highlight() and the share and copy functions then read.
	 */
	public String createSelectionAndRange() {
		Log.d("createSelectionAndRange", "called");

		String methodCall = "javascript:function createSelectionAndRange(el, start, end) {" +
				"        var range = document.createRange();" +
				"        range.selectNodeContents(el);" +
				"        var textNodes = getTextNodesIn(el);" +
				"        var foundStart = false;" +
				"        var charCount = 0, endCharCount;" +
				"        for (var i = 0, textNode; textNode = textNodes[i++]; ) {" +
				"            endCharCount = charCount + textNode.length;" +
				"            if (!foundStart && start >= charCount" +
				"                    && (start < endCharCount ||" +
				"                    (start == endCharCount && i <= textNodes.length))) {" +
				"                range.setStart(textNode, start - charCount);" +
				"                foundStart = true;" +
				"            }" +
				"            if (foundStart && end <= endCharCount) {" +
				"                range.setEnd(textNode, end - charCount);" +
				"                break;" +
				"            }" +
				"            charCount = endCharCount;" +
				"        }" +
				"        var sel = window.getSelection();" +
				"        sel.removeAllRanges();" +
				"        sel.addRange(range);" +
				"        return range;" +
				"    }";
		return methodCall;
	}

	/**
	 * Gives a body-wide offset pair for the current selection: the length of all body text before
	 * the range start is start, and start plus the selected text's length is end. start and end
	 * are assigned without var, so they become page globals; the note flag, color and fromDatabase
	 * values are fixed when this string is built, not when it runs.
	 */
	public String calculateIndexes() {
		Log.d("calculateIndexes", "called");

		String methodCall = "javascript:function calculateIndexes(range) {" +
				"        var selString = document.getSelection().toString();" +
				"        var priorRange = range.cloneRange();" +
				"        priorRange.selectNodeContents(document.body);" +
				"        priorRange.setEnd(range.startContainer, range.startOffset);" +
				"        start = priorRange.toString().length;" +
				"        end = start + selString.length;" +
				"window.JSInterface.drawHighlight(start, end, " + isThisNote + ",'" + styleColor + "', " + fromDatabase + ");" +
				"    }";
		return methodCall;
	}

	/**
	 * Returns a bare statement fragment, not a function: it expects variables range, start and end
	 * in the surrounding function and may return from it early. It moves the end forward within
	 * the end text node to the next whitespace and the start back to the previous whitespace, so
	 * the offsets cover whole words; a collapsed range is left alone, and start is clamped at 0.
	 */
	public String modifyIndexesForNote() {
		Log.d("modifyIndexesForNote", "called");

		// The end is first pulled back off one trailing whitespace character; if two whitespace
		// characters end the text, the fragment returns without changing start or end.
		String methodPart = "var node = range.endContainer;" +
				"if (node.parentNode != null) {" +
				"node = node.parentNode;" +
				"}" +
				"var clRange = range.cloneRange();" +
				"if (clRange.collapsed) {" +
				"return;" +
				"}" +
				"var nodeText = clRange.toString();" +
				"if (nodeText[nodeText.length - 1].match(/\\s/)) {" +
				"clRange.setEnd(clRange.endContainer, clRange.endOffset - 1);" +
				"if (nodeText.length > 1 && nodeText[nodeText.length - 2].match(/\\s/)) {" +
				"return;" +
				"} else {" +
				"end--;" +
				"}" +
				"}" +
				"var cnt = 0;" +
				"while (clRange.endOffset < clRange.endContainer.length && !clRange.toString()[clRange.toString().length - 1].match(/\\s/)){" +
				"clRange.setEnd(clRange.endContainer, clRange.endOffset + 1);" +
				"cnt++;" +
				"}" +
				"var delta = 1;" +
				"if (cnt > 0) {" +
				"delta++;" +
				"}" +
				"end += cnt;" +
				"var newNodeText = clRange.toString();" +
				"cnt = 0;" +
				"if (delta > 1) {" +
				"end--;" +
				"}" +
				"if ((nodeText.match(/\\s/) || []).length > 0) {" +
				"for (var i = newNodeText.length - delta; i >= 0; i--) {" +
				"if (newNodeText.charAt(i).match(/\\s/)) {" +
				"break;" +
				"}" +
				"cnt++;" +
				"}" +
				"start = end - cnt;" +
				"} else {" +
				"while (clRange.startOffset > 0 && !clRange.toString()[0].match(/\\s/)){" +
				"clRange.setStart(clRange.startContainer, clRange.startOffset - 1);" +
				"cnt++" +
				"}" +
				"if (cnt > 0) {" +
				"cnt--;" +
				"}" +
				"start -= cnt;" +
				"if (start < 0) {" +
				"start = 0;" +
				"}" +
				"}";
		return methodPart;
	}

	/* HELPER FUNCKIJE */
	public String countTagsAndSpecChars() {
		// Worked example for the function below: nodeHtml "a&amp;b" with theIndex 2. The "&" at
		// position 1 finds ";" four characters later and opens an entity, positions 2 to 5 add 4,
		// and at position 6 the text position 6 - 4 = 2 is reached, so 4 is returned and text
		// index 2 ("b") maps to HTML index 6.
		Log.d("countTagsAndSpecChars", "called");

		// Counts markup characters up to text position theIndex: every character from "<" through
		// ">", and for an entity every character after "&" through ";". The "&" itself is not
		// counted, so "&amp;" adds 4 and stands for one text character. An "&" opens an entity
		// only when a ";" follows within the next seven characters; otherwise it counts as text.
		// If theIndex is never reached, the totals for the whole string are returned.
		String methodCall = "javascript:function countTagsAndSpecChars(nodeHtml, theIndex) {" +
				"var cntTags = 0, inTag = 0;" +
				"var cntSpecChars = 0, inSpecChar = 0;" +
				"for (var i = 0; i < nodeHtml.length; i++) {" +
				"if (nodeHtml.charAt(i) == '<') {" +
				"cntTags++;" +
				"inTag = 1;" +
				"} else if (inTag == 1) {" +
				"cntTags++;" +
				"if (nodeHtml.charAt(i) == '>') {" +
				"inTag = 0;" +
				"}" +
				"}" +

				"if (inTag == 0) {" +
				"if (inSpecChar == 0 && nodeHtml.charAt(i) == '&') {" +
				"for (var j = i+1; j < i + 8; j++) {" +
				"if (j >= nodeHtml.length) {" +
				"break;" +
				"} else if (nodeHtml.charAt(j) == ';') {" +
				"inSpecChar = 1;" +
				"break;" +
				"}" +
				"}" +
				"} else if (inSpecChar == 1 ) {" +
				"if (nodeHtml.charAt(i) == ';') {" +
				"inSpecChar = 0;" +
				"}" +
				"cntSpecChars++;" +
				"}" +
				"}" +



				"if (i - cntTags - cntSpecChars >= theIndex) {" +
				"break;" +
				"}" +
				"}" +
				"return cntTags + cntSpecChars;" +
				"}";
		return methodCall;
	}

	/**
	 * Collects text nodes (nodeType 3) depth first in document order, so their lengths summed in
	 * order match the character offsets used by createSelectionAndRange; comments and other
	 * non-text nodes add nothing.
	 */
	public String getTextNodesIn() {
		Log.d("getTextNodesIn", "called");
		String methodCall = "javascript:function getTextNodesIn(node) {" +
				"        var textNodes = [];" +
				"        if (node.nodeType == 3) {" +
				"            textNodes.push(node);" +
				"        } else {" +
				"            var children = node.childNodes;" +
				"            for (var i = 0, len = children.length; i < len; ++i) {" +
				"                textNodes.push.apply(textNodes, getTextNodesIn(children[i]));" +
				"            }" +
				"        }" +
				"        return textNodes;" +
				"    }";
		return methodCall;
	}

	/**
	 * cloneContents includes clones of partially selected elements, so selecting from inside
	 * <b>bold</b> gives markup such as "<b>ld</b> text" rather than plain text. The
	 * document.selection branch serves engines without window.getSelection, and an empty string
	 * comes back when neither exists or nothing is selected.
	 */
	public String getSelectionHtml() {
		Log.d("getSelectionHtml", "called");
		String methodCall = "javascript:function getSelectionHtml() {" +
				"        var html = \"\";" +
				"        if (typeof window.getSelection != \"undefined\") {" +
				"            var sel = window.getSelection();" +
				"            if (sel.rangeCount) {" +
				"                var container = document.createElement(\"div\");" +
				"                for (var i = 0, len = sel.rangeCount; i < len; ++i) {" +
				"                    container.appendChild(sel.getRangeAt(i).cloneContents());" +
				"                }" +
				"                html = container.innerHTML;" +
				"            }" +
				"        } else if (typeof document.selection != \"undefined\") {" +
				"            if (document.selection.type == \"Text\") {" +
				"                html = document.selection.createRange().htmlText;" +
				"            }" +
				"        }" +
				"        return html;" +
				"    }";
		return methodCall;
	}

	/**
	 * Builds the ancestor chain from the root down; because the array starts as [node] and the
	 * loop unshifts node again, the node itself appears twice at the end, for example [document,
	 * html, body, p, t, t] for text node t.
	 */
	public String parents() {
		Log.d("parents", "called");
		String methodCall = "javascript:function parents(node) {" +
				"        var nodes = [node];" +
				"        for (; node; node = node.parentNode) {" +
				"            nodes.unshift(node)" +
				"        }" +
				"        return nodes" +
				"    }";
		return methodCall;
	}

	/**
	 * Walks both ancestor chains in step and returns the entry just before the first difference.
	 * When no difference is found, such as two positions in the same text node t under p, the
	 * fallback scans from the deep end and returns the nearest element, p, skipping t; getHtml
	 * needs an element, since it returns '' for a text node. Nodes in different documents throw a
	 * string.
	 */
	public String commonAncestor() {
		Log.d("commonAncestor", "called");
		String methodCall = "javascript:function commonAncestor(node1, node2) {" +
				"        var parents1 = parents(node1);" +
				"        var parents2 = parents(node2);" +
				"        if (parents1[0] != parents2[0]) throw \"No common ancestor!\";" +
				"        for (var i = 0; i < parents1.length; i++) {" +
				"            if (parents1[i] != parents2[i]) return parents1[i - 1]" +
				"        }" +
				"        for (var i = parents1.length - 1; i >= 0; i--) {" +
				"            var pNode = parents1[i];" +
				"            if (pNode.nodeType == 1) {" +
				"                return pNode;" +
				"            }" +
				"        }" +
				"        return null;" +
				"    }";
		return methodCall;
	}

	/**
	 * Produces the element's outer markup: a shallow clone serialized in a temporary div gives "<p
	 * class=x></p>", and with deep set the element's innerHTML is inserted after the first ">",
	 * giving "<p class=x>Hi</p>". Text nodes, null and other nodes without tagName yield ''.
	 */
	public String getHtml() {
		Log.d("getHtml", "called");
		String methodCall = "javascript:function getHtml(who, deep){" +
				"        if(!who || !who.tagName) return '';" +
				"        var txt, ax, el= document.createElement(\"div\");" +
				"        el.appendChild(who.cloneNode(false));" +
				"        txt= el.innerHTML;" +
				"        if(deep){" +
				"            ax= txt.indexOf('>')+1;" +
				"            txt= txt.substring(0, ax)+who.innerHTML+ txt.substring(ax);" +
				"        }" +
				"        el= null;" +
				"        return txt;" +
				"    }";

		return methodCall;
	}

	/**
	 * Reverses a string character by character; substrToIndexize uses it to find the last "<" by
	 * searching the reversed text for the first one.
	 */
	public String reverse() {
		Log.d("reverse", "called");
		String methodCall = "javascript:function reverse(s) {" +
				"        var o = '';" +
				"        for (var i = s.length - 1; i >= 0; i--)" +
				"            o += s[i];" +
				"        return o;" +
				"    }";
		return methodCall;
	}

	/**
	 * Strips one leading tag (through the first ">") and one trailing tag (from the last "<"), so
	 * an outer-HTML string becomes content for innerHTML: "<p>Hello <b>x</b></p>" becomes "Hello
	 * <b>x</b>". Null or empty input returns a fixed literal instead. Each strip only happens when
	 * the first or last character is "<" or ">".
	 */
	public String substrToIndexize() {
		Log.d("substrToIndexize", "called");
		String methodCall = "javascript:function substrToIndexize(substr) {" +
				"        if (substr == null || substr.length == 0) {" +
				"            return \"nema nista\";" +
				"        }" +
				"        var firstChar = substr.charAt(0);" +
				"        if (firstChar == '<') {" +
				"            substr = substr.substring(substr.indexOf('>') + 1);" +
				"        }" +
				"        var lastChar = substr.charAt(substr.length - 1);" +
				"        if (lastChar == '>') {" +
				"            var revSubstr = reverse(substr);" +
				"            var eRevSubstr = revSubstr.substring(revSubstr.indexOf('<') + 1);" +
				"            substr = reverse(eRevSubstr);" +
				"        }" +
				"        return substr;" +
				"    }";
		return methodCall;
	}

	/**
	 * Reads an element's display value by appending a temporary element of that tag to body,
	 * taking its computed style and removing it again; because the probe sits inside body, page
	 * CSS can change the answer (for example a rule making b display as block). Falls back to
	 * currentStyle where getComputedStyle is missing.
	 */
	public String getElementDefaultDisplay() {
		Log.d("ElementDefaultDispl", "called");
		String methodCall = "javascript:function getElementDefaultDisplay(tag) {" +
				"        var cStyle;" +
				"        var t = document.createElement(tag);" +
				"        var gcs = \"getComputedStyle\" in window;" +
				"        document.body.appendChild(t);" +
				"        cStyle = (gcs ? window.getComputedStyle(t, \"\") : t.currentStyle).display;" +
				"        document.body.removeChild(t);" +
				"        return cStyle;" +
				"    }";
		return methodCall;
	}

	/**
	 * Drops a leading opening tag and a trailing tag from the selection markup when their element
	 * displays as block, so the span does not start or end across a paragraph edge. Example:
	 * "<p>end</p><p>start</p>" loses "<p>" at the front and "</p>" at the back, becoming
	 * "end</p><p>start". Tag names end at the first space or ">"; a leading closing slash is
	 * removed before the check.
	 */
	public String trimBlockTagsIfNeeded() {
		Log.d("trimBlockTagsIfNeeded", "called");
		String methodCall = "javascript:function trimBlockTagsIfNeeded(str) {" +
				"        var firstChar = str.charAt(0);" +
				"        if (firstChar == '<') {" +
				"            var eBracketIndex = str.indexOf('>');" +
				"            var spaceIndex= str.indexOf(' ');" +
				"            if (spaceIndex >= 0 && spaceIndex < eBracketIndex) {" +
				"                eBracketIndex = spaceIndex;" +
				"            }" +
				"            var tagSubstr = str.substring(1, eBracketIndex);" +
				"            if (getElementDefaultDisplay(tagSubstr).toString() == 'block') {" +
				"                str = str.substring(str.indexOf('>') + 1);" +
				"            }" +
				"        }" +
				"        var lastChar = str.charAt(str.length - 1);" +
				"        if (lastChar == '>') {" +
				"            var lastIndex = str.lastIndexOf('<');" +
				"            var endingIndex = str.indexOf(' ', lastIndex);" +
				"            if (endingIndex < 0) {" +
				"                endingIndex = str.length - 1;" +
				"            }" +
				"            var tagSubstr = str.substring(lastIndex + 1, endingIndex);" +
				"            if (tagSubstr.charAt(0) == '/') {" +
				"                tagSubstr = tagSubstr.substring(1);" +
				"            }" +
				"            if (getElementDefaultDisplay(tagSubstr).toString() == 'block') {" +
				"                str = str.substring(0, lastIndex);" +
				"            }" +
				"        }" +
				"        return str;" +
				"    }";
		return methodCall;
	}

	/**
	 * Copies the trimmed selection markup and wraps its text in spans that never cross a block
	 * element: each block tag gets "</span>" before and a new opening span after it, while inline
	 * tags and text are copied. The result opens with the closing form of a leading tag from
	 * firstInlineBlock, because the parent HTML before the splice point still has that element
	 * open and cloneContents reopens it in the snippet.
	 */
	public String insertSpanWhereNeeded() {
		Log.d("insertSpanWhereNeeded", "called");
		String methodCall = "javascript:function insertSpanWhereNeeded(str, parentStr, ind, start, end) {" +
				"var firstInline = firstInlineBlock(str);\n" +
				"\tvar spanable = firstInline + insertSpan(true, start, end);\n" +
				"\tfor (var i = 0; i < str.length; i++) {\n" +
				"\t\tif (str[i] == '<') {\n" +
				"\t\t\tvar eBracketIndex = str.indexOf('>', i);\n" +
				"\t\t\tvar endingIndex = eBracketIndex;\n" +
				"\t\t\tvar spaceIndex= str.indexOf(' ', i);\n" +
				"\t\t\tif (spaceIndex >= 0 && spaceIndex < eBracketIndex) {\n" +
				"\t\t\t\tendingIndex = spaceIndex;\n" +
				"\t\t\t}\n" +
				"\t\t\tvar tagSubstr = str.substring(i + 1, endingIndex);\n" +
				"\t\t\tvar attributes = str.substring(endingIndex, eBracketIndex);\n" +
				"\t\t\tvar isEnding = false;\n" +
				"\t\t\tif (tagSubstr.charAt(0) == '/') {\n" +
				"\t\t\t\ttagSubstr = tagSubstr.substring(1);\n" +
				"\t\t\t\tisEnding = true;\n" +
				"\t\t\t}\n" +
				"\t\t\tvar fTag = \"<\" + (isEnding ? \"/\" : \"\") + tagSubstr + attributes + \">\";\n" +
				"\t\t\tif (getElementDefaultDisplay(tagSubstr).toString() == 'block') {\n" +
				"\t\t\t\tspanable += insertSpan(false, start, end) + fTag + insertSpan(true, start, end);\n" +
				"\t\t\t} else {\n" +
				"\t\t\t\tspanable += fTag;\n" +
				"\t\t\t}\n" +
				"\t\t\ti = eBracketIndex;\n" +
				"\t\t} else {\n" +
				"\t\t\tspanable += str[i];\n" +
				"\t\t}\n" +
				"\t}\n" +
				"\tvar lastInline = lastInlineBlock(spanable);\n" +
				"\tspanable += insertSpan(false, start, end);\n" +
				"\tif (lastInline.length > 0 && ind - 1 < parentStr.length && parentStr.charAt(ind - 1) == '>') {\n" +
				"\t\tvar startIndexTagInParent = ind - 2;\n" +
				"\t\twhile (startIndexTagInParent > 0) {\n" +
				"\t\t\tif (parentStr.charAt(startIndexTagInParent) == '<') {\n" +
				"\t\t\t\tbreak;\n" +
				"\t\t\t}\n" +
				"\t\t\tstartIndexTagInParent--;\n" +
				"\t\t}\n" +
				"\t\tvar tagInParent = parentStr.substring(startIndexTagInParent, ind);\n" +
				"\t\ttagInParent = getTag(tagInParent);\n" +
				"\t\tvar lastInlineTag = getTag(lastInline);\n" +
				"\t\tif (tagInParent != lastInlineTag) {\n" +
				"\t\t\tspanable += lastInline;\n" +
				"\t\t}\n" +
				"\t} else {\n" +
				"\t\tspanable += lastInline;\n" +
				"\t}\n" +
				"\treturn spanable;" +
				"    }";
		return methodCall;
	}


	/**
	 * Returns the closing form of the snippet's first tag, for example "</b>" for "<b class=x>ld",
	 * or "" when the snippet does not start with "<". The tag name ends at the first space or ">".
	 */
	public String firstInlineBlock() {
		Log.d("firstInlineBlock", "called");
		String methodCall = "javascript:function firstInlineBlock(str) {" +
				"        if (str[0] == '<') {" +
				"            var endingIndex = str.indexOf('>');" +
				"            var spaceIndex= str.indexOf(' ');" +
				"            if (spaceIndex >= 0 && spaceIndex < endingIndex) {" +
				"                endingIndex = spaceIndex;" +
				"            }" +
				"            var tagSubstr = str.substring(1, endingIndex);" +
				"            var fTag = \"</\" + tagSubstr + \">\";" +
				"            return fTag;" +
				"        }" +
				"        return \"\";" +
				"    }";
		return methodCall;
	}

	/**
	 * When the markup ends with a tag whose element displays as inline, returns the full opening
	 * tag of the last element with that name, for example "<i class=y>" for "…<i class=y>x</i>";
	 * otherwise returns "".
	 */
	public String lastInlineBlock() {
		Log.d("lastInlineBlock", "called");
		String methodCall = "javascript:function lastInlineBlock(str) {" +
				"        var lastInlineStartTag = \"\";" +
				"        if (str[str.length - 1] == '>') {" +
				"            var lastIndex = str.lastIndexOf('<');" +
				"            var endingIndex = str.indexOf(' ', lastIndex);" +
				"            if (endingIndex < 0) {" +
				"                endingIndex = str.length - 1;" +
				"            }" +
				"            var tagSubstr = str.substring(lastIndex + 1, endingIndex);" +
				"            if (tagSubstr.charAt(0) == '/') {" +
				"                tagSubstr = tagSubstr.substring(1);" +
				"            }" +
				"            if (getElementDefaultDisplay(tagSubstr).toString() == 'inline') {" +
				"                var startStr = '<' + tagSubstr;" +
				"                var startIndex = str.lastIndexOf(startStr);" +
				"                var finalIndex = str.indexOf('>', startIndex);" +

				"                lastInlineStartTag = str.substring(startIndex, finalIndex + 1);" +
				"            }" +
				"        }" +
				"        return lastInlineStartTag;" +
				"    }";
		return methodCall;
	}

	/**
	 * Builds the page's insertSpan(isStartTag, start, end), which returns "</span>" for the
	 * closing tag and, for the opening tag, span markup chosen here in Java from the note flag,
	 * applyStyle, theme and color. The color is placed inside a double-quoted JavaScript string,
	 * so it must not contain a double quote or backslash.
	 */
	public String insertSpan(String color) {
		Log.d("insertSpan", "called");
		String spanCall = "";
		// Note spans call onClickNote and carry id and data-note equal to
		// getHighlightIdentifier(start, end), which for notes is "start-end", for example
		// "120-135".
		if (isThisNote) {
			if (applyStyle) {

				if (theme == 0 || theme == 2) {
					spanCall = "return \"<span onclick=\\\"onClickNote(this)\\\" style=\\\" border-bottom: 2px dotted #00A0A0; \\\" id=\" + getHighlightIdentifier(start, end) + \" data-note=\\\"\" + getHighlightIdentifier(start, end) + \"\\\">\";";
				} else {
					spanCall = "return \"<span onclick=\\\"onClickNote(this)\\\" style=\\\" border-bottom: 2px dotted #00A0A0; \\\" id=\" + getHighlightIdentifier(start, end) + \" data-note=\\\"\" + getHighlightIdentifier(start, end) + \"\\\">\";";
				}

			}else {
				spanCall = "return \"<span onclick=\\\"onClickNote(this)\\\" id=\" + getHighlightIdentifier(start, end) + \" data-note=\\\"\" + getHighlightIdentifier(start, end) + \"\\\">\";";
			}
		} else {
			// Highlight spans call onClickHighlight and set the background to color; on themes
			// other than 0 and 2, green and yellow also get black text, and on themes 0 and 2, red
			// and purple get white text. Other combinations only set the background. Id and
			// data-highlight are written unquoted, for example data_highlight_120-135.
			if (theme != 0 && theme != 2) {
				if (color.equals(PrefUtils.COLOR_GREEN) || color.equals(PrefUtils.COLOR_YELLOW)) {
					spanCall = "return \"<span onclick=\\\"onClickHighlight(this)\\\" style=\\\"color:#000000; background-color:" + color + "\\\" id=\" + getHighlightIdentifier(start, end) + \"  data-highlight=\" + getHighlightIdentifier(start, end) + \">\";";
				} else {
					spanCall = "return \"<span onclick=\\\"onClickHighlight(this)\\\" style=\\\"background-color:" + color + "\\\" id=\" + getHighlightIdentifier(start, end) + \"  data-highlight=\" + getHighlightIdentifier(start, end) + \">\";";
				}
			} else {
				if (color.equals(PrefUtils.COLOR_RED) || color.equals(PrefUtils.COLOR_PURPLE)) {
					spanCall = "return \"<span onclick=\\\"onClickHighlight(this)\\\" style=\\\"color:rgb(255,255,255); background-color:" + color + "\\\" id=\" + getHighlightIdentifier(start, end) + \"  data-highlight=\" + getHighlightIdentifier(start, end) + \">\";";
				} else {
					spanCall = "return \"<span onclick=\\\"onClickHighlight(this)\\\" style=\\\"background-color:" + color + "\\\" id=\" + getHighlightIdentifier(start, end) + \"  data-highlight=\" + getHighlightIdentifier(start, end) + \">\";";
				}
			}
		}

		// The chosen opening markup is spliced into the isStartTag branch, so the generated
		// function returns one fixed kind of span until insertSpan is built and loaded again.
		String methodCall = "javascript:function insertSpan(isStartTag, start, end) {" +
				"        if (isStartTag) {" + spanCall + "        } else {" +
				"           return \"</span>\";" +
				"        }" +
				"    }";
		Log.w("insertSpan", "insertSpan: " + methodCall);

		return methodCall;
	}

	/**
	 * The id argument is used inside an attribute-presence selector, so every element carrying an
	 * attribute with that name gets a yellow background; passing "data-highlight" would recolor
	 * all highlights.
	 */
	public void changeHighlightColor(WebView webView, String id) {

		String methodCall = "javascript: function changeHighlightColor () {" +
				"var highlight = document.querySelectorAll('[" + id + "]');" +
				"if (highlight != null) { " +
				"for (var i = 0; i < highlight.length; i++) { highlight[i].style.backgroundColor = 'yellow'; }" +
				"}" +
				"}";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:changeHighlightColor()");

	}

	/**
	 * Note identifiers are "start-end" and highlight identifiers "data_highlight_start-end", for
	 * example "120-135" or "data_highlight_120-135". removeHighlight, updateHighlightColor and
	 * updateNoteStyle rebuild these same strings to find spans, so the formats must stay in step.
	 */
	public String getHighlightIdentifier () {
		Log.d("getHighlightIdentifier", "called");
		String returndata;
		if (isThisNote) {
			returndata = "return start + \"-\" + end; ";
		} else {
			returndata = "return \"data_highlight_\" + start + \"-\" + end; ";
		}
		String methodCall = "javascript:function getHighlightIdentifier(start, end) {" +
				returndata +
				"    }";
		return methodCall;
	}

	/**
	 * Formats an offset pair as "{120,135}", the same shape highlight() uses for the indices it
	 * reports.
	 */
	public String prepareIndices () {
		Log.d("prepareIndices", "called");

		String methodCall = "javascript:function prepareIndices(startIndex, endIndex) {" +
				"        return \"{\" + startIndex + \",\" + endIndex +\"}\";" +
				"    }";
		return methodCall;
	}

	/**
	 * Assembles JSON object text by concatenation, for example
	 * {"left":12,"right":80,"top":30,"height":18,"bottom":48,"width":68}; the numbers are written
	 * in their default JavaScript string form.
	 */
	public String jsonForRect () {
		Log.d("jsonForRect", "called");

		String methodCall = "javascript:function jsonForRect(rect) {" +
				"       var strRect = \"{\" + \"\\\"left\\\":\" + rect.left + \",\\\"right\\\":\" + rect.right + \",\\\"top\\\":\" + rect.top +  \",\\\"height\\\":\" + rect.height + \",\\\"bottom\\\":\" + rect.bottom +  \",\\\"width\\\":\" + rect.width + \"}\";" +
				"       return strRect;" +
				"    }";
		return methodCall;
	}

	/**
	 * Returns JSON array text with one object per client rect of the selection's ranges, for
	 * example [{…},{…}] for a selection wrapping over two lines. getRangeAt(0) is called first and
	 * throws when the selection holds no range, so a selection must exist before this runs.
	 */
	public String rectsForSelection () {
		Log.d("rectsForSelection", "called");

		String methodCall = "javascript:function rectsForSelection() {" +
				"        var i = 0, j = 0;" +
				"        var allSelections = window.getSelection();" +
				"var aRange = allSelections.getRangeAt(0);" +
				"var rects = aRange.getClientRects();" +

				"        var str = \"[\";" +
				"        var result = [];" +
				"         for (i=0; i < allSelections.rangeCount; i++) {" +
				"            var aRange = allSelections.getRangeAt(i);" +
				"            var rects = aRange.getClientRects();" +
				"            for (j=0; j<rects.length; j++) {" +
				"                str = str + jsonForRect(rects[j]);" +
				"                if (j < rects.length - 1) {" +
				"                    str = str + \",\";" +
				"                }" +
				"            }" +
				"        }" +
				"        str = str + \"]\";" +
				"        return str;" +
				"    }";
		return methodCall;
	}

	/**
	 * Unwraps every span whose data-highlight equals "data_highlight_start-end": each child is
	 * moved before the span and the span is removed, so the text stays and only the markup goes.
	 * Matches are gathered first because getElementsByTagName returns a live list that would
	 * shrink while spans are removed.
	 */
	public void removeHighlight(WebView webView, int startIndex, int endIndex) {
		Log.d("removeHighlight", "called");

		String methodCall = "javascript:function remove_highlight() {"+
				"var startIndex = " + startIndex + ";" +
				"var endIndex = " + endIndex + ";" +
				"var highlightId = 'data_highlight_' + startIndex + '-' + endIndex;" +
				"        var spansToDelete = [ ];" +
				"        var spans = document.getElementsByTagName(\"span\");" +
				"        var dataAttr = \"data-highlight\";" +
				"        var found = false;" +
				"        for (var i = 0; i < spans.length; i++) {" +
				"            var span = spans[i];" +
				"            if (span.getAttribute(dataAttr) == highlightId) {" +
				"                spansToDelete.push(span);" +
				"                found = true;" +
				"            }" +
				"        }" +
				"        if (!found) {" +
				"        } else {" +
				"            var doc = document;" +
				"            var aux = doc.createElement('span');" +
				"            for(var i = 0; i < spansToDelete.length; i++){" +
				"                var node = spansToDelete[i];  " +
				"                var parent = node.parentNode;  " +
				"                while( node.firstChild ) {  " +
				"                    parent.insertBefore(  node.firstChild, node );  " +
				"                }  " +
				"                parent.removeChild( node );" +
				"            }" +
				"        }" +
				"    }";

		webView.loadUrl(methodCall);

		webView.loadUrl("javascript:remove_highlight()");
	}

	/**
	 * Applies the same text-color choice on every span of the highlight: themes other than 0 and 2
	 * use black text for green and yellow and white otherwise; themes 0 and 2 use white for red
	 * and purple and black otherwise.
	 */
	public void updateHighlightColor(WebView webView, int startIndex, int endIndex, String colorString, int theme) {
		Log.d("updateHighlightColor", "called");

		String updateCode = "";
		if (theme != 0 && theme != 2) {
			if (colorString.equals(PrefUtils.COLOR_GREEN) || colorString.equals(PrefUtils.COLOR_YELLOW)) {
				updateCode = "span.style.backgroundColor = '" + colorString + "';";
				updateCode += "span.style.color = '#000000';";
			} else {
				updateCode = "span.style.backgroundColor = '" + colorString + "';";
				updateCode += "span.style.color = '#ffffff';";
			}
		} else {
			if (colorString.equals(PrefUtils.COLOR_RED) || colorString.equals(PrefUtils.COLOR_PURPLE)) {
				updateCode = "span.style.backgroundColor = '" + colorString + "';";
				updateCode += "span.style.color = '#ffffff';";
			} else {
				updateCode = "span.style.backgroundColor = '" + colorString + "';";
				updateCode += "span.style.color = '#000000';";
			}
		}

		// updateCode is spliced inside the match test, so the styles are set on each matching span
		// as it is found, including every part of a highlight that was split at block tags.
		String methodCall = "javascript:function updateHighlightColor() {"+
				"var startIndex = " + startIndex + ";" +
				"var endIndex = " + endIndex + ";" +
				"var highlightId = 'data_highlight_' + startIndex + '-' + endIndex;" +
				"var spansToUpdate = [ ];" +
				"var spans = document.getElementsByTagName(\"span\");" +
				"var dataAttr = \"data-highlight\";" +
				"var found = false;" +
				"for (var i = 0; i < spans.length; i++) {" +
				"   var span = spans[i];" +
				"   if (span.getAttribute(dataAttr) == highlightId) {" +
				"       spansToUpdate.push(span);" +
				"       found = true;" +
				updateCode +

				"   }" +

				"}" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:updateHighlightColor()");
	}

	/**
	 * Finds note spans by data-note, built in the script as the expression 120 + "-" + 135, which
	 * yields "120-135", the note identifier format. With actionApply each match gets the dotted
	 * bottom border; without it each match is unwrapped, removing the span and its click handler
	 * while keeping its text.
	 */
	public void updateNoteStyle(WebView webView, int startIndex, int endIndex, boolean actionApply, int theme) {
		Log.d("updateNoteStyle", "called");

		String updateCode = "";
		String deleteCode = "";
		if (actionApply) {
			if (theme == 0 || theme == 2) {
				updateCode = "span.style.borderBottom = '2px dotted #00A0A0';";
			} else {
				updateCode = "span.style.borderBottom = '2px dotted #00A0A0';";
			}
		} else {
			deleteCode = "if (!found) {" +
					"} else {" +
					"   var doc = document;" +
					"   var aux = doc.createElement('span');" +
					"   for(var i = 0; i < spansToUpdate.length; i++){" +
					"       var node = spansToUpdate[i];  " +
					"       var parent = node.parentNode;  " +
					"       while( node.firstChild ) {  " +
					"           parent.insertBefore(  node.firstChild, node );  " +
					"       }  " +
					"       parent.removeChild( node );" +
					"   }" +
					"}";

		}


		String methodCall = "javascript:function updateNoteStyle() {"+
				"var noteId = " + startIndex + " + \"-\" + " + endIndex + ";" +
				"var spansToUpdate = [ ];" +
				"var spans = document.getElementsByTagName(\"span\");" +
				"var dataAttr = \"data-note\";" +
				"var found = false;" +
				"for (var i = 0; i < spans.length; i++) {" +
				"   var span = spans[i];" +
				"   if (span.getAttribute(dataAttr) == noteId) {" +
				"       spansToUpdate.push(span);" +
				"       found = true;" +
				updateCode +
				"   }" +
				"}"+
				deleteCode +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:updateNoteStyle()");

	}


    /**
     * Produces a statement setting screenWidth to the WebView's width in view pixels, read in Java
     * when the string is built, for example "var screenWidth = 1080;". A layout change after
     * building is not reflected.
     */
    public String jsModifyScreenWidth (float density, WebView webView) {
		Log.d("jsModifyScreenWidth", "called");
		Log.d("ModScreenWidth - width", Integer.toString(webView.getWidth()));
		return "var screenWidth = " + Integer.toString(webView.getWidth()) + ";";
    }

    /**
     * Scales the body's scrollWidth, read from a variable d that must already be defined, into the
     * same pixel units as screenWidth; with density 3 and scrollWidth 1200 the page sees 3600.
     */
    public String jsModifyScrollWidth(float density) {
		return "var scrollWidth = d.scrollWidth *" + determineDensity(density) + ";";
	}

    /**
     * Emits the statements in dependency order: d, then scrollWidth, screenWidth, pageWidth and
     * finally pageCount, because each line reads variables defined above it. The count rounds down
     * only when the margin offset is non-zero and the stored margin preference equals the wide
     * setting; otherwise it rounds up. Example: 3600 / 1080 = 3.33 gives 3 pages with floor and 4
     * with ceil.
     */
    public String jsCalculatePageCount(float density, int marginOffset, WebView webView) {
		Log.d("calculatePageCount", "called");

		String modifyScreenWidth = jsModifyScreenWidth(density, webView);
		String pageWidth = jsCalculatePageWidth(marginOffset);

		String modifyScrollWidth = jsModifyScrollWidth(density);
		Context context = ReadBookActivity.getContext();
		// Reads preferences through ReadBookActivity.getContext(), so that context must be
		// available whenever page counts are built.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean marginNotZero = marginOffset != 0;
		boolean marginWide = prefs.getInt(PrefUtils.PREF_MARGIN, PrefUtils.DEFAULT_MARGIN) == PrefUtils.PREF_MARGIN_WIDE;

		String pageCountMethod = "";
		if (marginNotZero & marginWide) {
			Log.w("chapterINFO", "margin floor");
			pageCountMethod = "var pageCount = Math.floor(scrollWidth/pageWidth);";
		} else {
			Log.w("chapterINFO", "margin ceil");
			pageCountMethod = "var pageCount = Math.ceil(scrollWidth/pageWidth);";
		}

		String methodCall = "var d = document.getElementsByTagName('body')[0];" +
				modifyScrollWidth +
				modifyScreenWidth +
				pageWidth +
				pageCountMethod;
    	return methodCall;

    }

    /**
     * Sets pageWidth equal to screenWidth, so screenWidth must be defined earlier in the same
     * script.
     */
    public String jsCalculatePageWidth(int marginOffset) {
        	return "var pageWidth = screenWidth;";
    }

	/**
	 * Produces only logging statements: several width measures from the page and two from the
	 * Android display are sent to logJavaScriptData under the tag allthethings. The Android widths
	 * are read in Java when the string is built and appear in the script as literals.
	 */
	public String jsCalculateAllTheThings(float density, WebView webView) {
		Context context = ReadBookActivity.getContext();
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int widthByAndroidSizeX = size.x;

		wm.getDefaultDisplay().getMetrics(dm);
		int widthByAndroidDisplayMetrics = dm.widthPixels;

    	String methodCall = "var sw = screen.width;var ow = window.outerWidth;var iw = window.innerWidth;var den = " +
				density + ";var outerWidthDensity = ow *" + density + ";" + "var innerWidthDensity = iw *" + density + ";" +
				"var widthByAndroidSizeX = " + widthByAndroidSizeX + ";var widthByAndroidDisplayMetrics = " + widthByAndroidDisplayMetrics + ";" +
				"window.JSInterface.logJavaScriptData('allthethings', 'screenWidth',sw.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'density', den.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'outerWidth',ow.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'innerWidth',iw.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'outerWidthDensity',outerWidthDensity.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'innerWidthDensity',innerWidthDensity.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'widthByAndroidSizeX',widthByAndroidSizeX.toString());" +
				"window.JSInterface.logJavaScriptData('allthethings', 'widthByAndroidDisplayMetrics',widthByAndroidDisplayMetrics.toString());";
    	return methodCall;
    }


    /**
     * Emits statements that find the element with the given id through jQuery, so jQuery must be
     * loaded in the page. Its left edge, scaled by determineDensity, is divided by pageWidth and
     * floored: left 2500 with pageWidth 1080 gives page 2. Ids containing "highlight", as
     * "data_highlight_…" ids do, are reported with setHighlightPosition; others, such as note ids
     * "120-135", with setNotePosition. The id sits inside single quotes and must not contain one.
     */
    public String jsCalculateNeededPage(float density, int marginOffset, String element, WebView webView) {
		Log.d("calculateCurrentPage", "called");
		Log.d("jsCalculateNeededPage", Float.toString(density));

		String calculatePage = "var currentPage = Math.floor(left/pageWidth);";

		String scrollToStart = "";
		String rectLeftMethod = "var rectLeft = bodyLeft + element[0].getBoundingClientRect().left;";

		// On API 19 and above the page is scrolled back to the start before measuring, so
		// getBoundingClientRect().left is already measured from the chapter start; below that, the
		// body's scrollLeft is added to the rect instead.
		if (Build.VERSION.SDK_INT >= 19) {
			scrollToStart = "$('html, body').scrollLeft(0);";
			rectLeftMethod = "var rectLeft = element[0].getBoundingClientRect().left;";
		}

					return "var element = $(document.getElementById('" + element + "'));"+
							"var wrapper = document.getElementById('ldChapterWrapper');" +
							scrollToStart +
							"var innerhtml = $('html, body').innerHtml;"+
							"if (element != null) {" +
							"var bodyLeft = document.body.scrollLeft;" +
							scrollToStart +
							rectLeftMethod +
							"var left = rectLeft * " + determineDensity(density) + ";" +
							"var isnull = 'false';" +
							"}else{" +
							"var left = element.scrollLeft * " + determineDensity(density) + ";" +
							"var isnull = 'true';" +
							"}" +
							jsModifyScreenWidth(density, webView) +
							jsCalculatePageWidth(marginOffset) + calculatePage +
							"window.JSInterface.logJavaScriptData('neededPage', 'bodyLeft',bodyLeft.toString());" +
							"window.JSInterface.logJavaScriptData('neededPage', 'rectLeft',rectLeft.toString());" +
							"window.JSInterface.logJavaScriptData('neededPage', 'left',left.toString());" +
							"window.JSInterface.logJavaScriptData('neededPage', 'pageWidth',pageWidth.toString());" +
							"window.JSInterface.logJavaScriptData('neededPage', 'page',currentPage.toString());" +
							"var elementString = '" + element + "';" +
							"if (elementString.indexOf('highlight') > -1) {" +
							"window.JSInterface.setHighlightPosition(currentPage);" +
							"}else {window.JSInterface.setNotePosition(currentPage);" +
							"}";
    }

    /**
     * Multiplier for CSS-pixel measurements before they are compared with screenWidth, which is in
     * view pixels: the device density on API 19 and above, 1 below it.
     */
    public float determineDensity(float density) {
		Log.d("determineDensityUsage", "called");

		return Build.VERSION.SDK_INT < 19 ? 1 : density;
	}


	/**
	 * initialize() turns the body into CSS columns one screen wide with no gap or margin, at the
	 * window's outer height, so the chapter flows sideways and each column is one page. It then
	 * calls getWebviewWidth with changeSettings and moves every link's href into a url attribute
	 * with class internal-link-override, so taps no longer navigate and showHref reads the url
	 * instead. An element with id ldChapterWrapper must exist, since its offsetHeight is read.
	 */
	public void jsSplitHtml(WebView webView, boolean changeSettings, int goToPage, String firstOrLast, float density, int marginOffset) {
		Log.d("jsSplitHtml", "called");

		Log.w("Split", "________SPLIT_HTML________");

		String changeSettingString = "false";
		if (changeSettings) {
			changeSettingString = "true";
		}
		Log.d("WTF","density: " + density);

		String methodCall = "javascript:function initialize() { " +
				jsCalculateAllTheThings(density, webView) +
				"var innerHeight = window.innerHeight; var outerHeight = window.outerHeight;var d = document.getElementsByTagName('body')[0];var finalHeight = outerHeight;var positionLeft = 0;var fullHeight = d.scrollHeight; var clientHeight = d.clientHeight; var offsetHeight = d.offsetHeight; var ldChapterWrapper = document.getElementById('ldChapterWrapper').offsetHeight;var currentPage = 0; " +
				jsModifyScreenWidth(density, webView)
				+ "d.style.height = finalHeight + 'px';d.style.webkitColumnGap = '0px'; d.style.margin = 0; d.style.webkitColumnWidth = screenWidth +  'px';"
				+ "window.JSInterface.getWebviewWidth(" + changeSettingString + ");" +
				"var hrefs = document.getElementsByTagName(\"a\");" +
				"for (var i=0; i<hrefs.length; i++) {" +
				"   var getHref = hrefs[i].getAttribute(\"href\");" +
				"   hrefs[i].setAttribute(\"url\",getHref);" +
				"   hrefs[i].setAttribute(\"class\",\"internal-link-override\");" +
				"   hrefs[i].removeAttribute(\"href\");" +
				"}" +
				"}";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:initialize()");

		// The click handlers are loaded after initialize() has run; they are plain page functions,
		// found by name when an element invokes them.
		showImage(webView);
		showImageSvg(webView);
		showHref(webView);
		onClickHighlight(webView);
		onClickNote(webView);

	}

	public void jsCheckSize(WebView webView) {
		Log.d("jsCheckSize", "called");

		String methodCall = "javascript:function jsCheckSize() {"+
				"var d = document.getElementsByTagName('body')[0];" +
				"var fullH = d.scrollHeight; " +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:jsCheckSize()");
	}

	/**
	 * Computes the page count with the fragment from jsCalculatePageCount and reports it with
	 * saveNumberOfPages(pageCount, changeSettings, screenWidth, true). The Java boolean becomes
	 * the literal true or false through string concatenation.
	 */
	public void jsGetWebviewWidth(WebView webView, boolean changeSettings, int marginOffset, float density) {
		Log.d("jsGetWebviewWidth", "called");

		Log.w("jsGetWebViewWidth", "marginOffset: " + Integer.toString(marginOffset));

		Log.w("chapterINFO", "page count with offset");

		String calculatePageCount =  jsCalculatePageCount(density, marginOffset, webView);

    	String methodCall = "javascript:function jsGetWebviewWidth() {" +
				calculatePageCount +
						"window.JSInterface.logJavaScriptData('jsCalculateNeededPage', 'getWebViewWidth pageCount',pageCount.toString());" +
				"window.JSInterface.saveNumberOfPages(pageCount," + changeSettings +", screenWidth, true);" +
				"}";
    	webView.loadUrl(methodCall);

    	webView.loadUrl("javascript:jsGetWebviewWidth()");
	}


	/**
	 * When makeBodyVisible is false, clears the class of the first element with class
	 * hideBeforeJSLoad; when it is true that element is left as is. Either way the page count is
	 * computed and sent to saveNumberOfPages with makeBodyVisible as its last argument.
	 */
	public void jsMakeBodyVisible(WebView webView, boolean changeSettings, boolean makeBodyVisible, int marginOffset, float density){
		Log.d("jsMakeBodyVisible", "called");

		Log.w("jsMakeBodyVisible", "chapterINFO marginOffset: " + Integer.toString(marginOffset));

		String makeVisibleBool = "false";
		if (makeBodyVisible) {
			makeVisibleBool = "true";
		}
		String calculatePageCount = jsCalculatePageCount(density, marginOffset, webView);

		String methodCall = "javascript:function jsMakeBodyVisible() {" +
				"var x = document.getElementsByClassName(\"hideBeforeJSLoad\");" +
				"var makeBodyVisible = " + makeVisibleBool + ";" +
				"if (!makeBodyVisible) {" +
				"   if (x[0] != null) {" +
				"       x[0].className = \"\";" +
				"   }" +
				"}" +
				calculatePageCount +
				"window.JSInterface.saveNumberOfPages(pageCount, " + changeSettings + ", screenWidth, " + makeVisibleBool + ");" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:jsMakeBodyVisible()");

		Log.w("scroll", "y:" + webView.getScaleY());

	}


	/**
	 * Defines a page-global getSelectionHtml that sends the selection's markup to getHTMLSelection
	 * instead of returning it. It has the same name as the helper highlight() uses, so whichever
	 * definition was loaded last wins; insertHighlightNote reloads its own version before every
	 * highlight().
	 */
	public void jsGetHTMLSelection(WebView webView) {
		Log.d("jsGetHTMLSelection", "called");
		String methodCall = "javascript:" +
				"function getSelectionHtml() {" +
				"    var html = \"\";" +
				"    if (typeof window.getSelection != \"undefined\") {" +
				"        var sel = window.getSelection();" +
				"        if (sel.rangeCount) {" +
				"            var container = document.createElement(\"div\");" +
				"            for (var i = 0, len = sel.rangeCount; i < len; ++i) {" +
				"                container.appendChild(sel.getRangeAt(i).cloneContents());" +
				"            }" +
				"            html = container.innerHTML;" +
				"        }" +
				"    } else if (typeof document.selection != \"undefined\") {" +
				"        if (document.selection.type == \"Text\") {" +
				"            html = document.selection.createRange().htmlText;" +
				"        }" +
				"    }" +
				"window.JSInterface.getHTMLSelection(html);" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:getSelectionHtml()");
	}

	/**
	 * Does nothing while text is selected: comparing the Selection object with "" uses its text,
	 * so any non-empty selection skips the call. Otherwise only screenWidth is passed to the app's
	 * nextPage, which moves the view.
	 */
	public void jsNextPage(WebView webView, int marginOffset, float density) {
		Log.d("jsNextPage", "called");

		String methodCall =  "javascript:function nextPage () {" +
				"if (window.getSelection() != null && window.getSelection() != \"\") {" +
				"}else {" +
				"var d = document.getElementsByTagName('body')[0];" +
				"if (d != null) {" +
				jsModifyScreenWidth(density, webView) +
				"window.JSInterface.nextPage(screenWidth);" +
				"}" +

				"} " +
				"} ";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:nextPage()");
	}

	/**
	 * Same selection rule as jsNextPage; the app's previousPage receives only screenWidth and does
	 * the move.
	 */
	public void jsPreviousPage(WebView webView, int marginOffset, float density) {
		Log.d("jsPreviousPage", "called");

		String methodCall =  "javascript:function previousPage () {" +
				"if (window.getSelection() != null && window.getSelection() != \"\") {" +
				"}else {" +
				"   var d = document.getElementsByTagName('body')[0];" +
				"   if (d != null) {" +
				"       var currentScrollLeft = d.scrollLeft;" +
				jsModifyScreenWidth(density, webView) +
				"       var currentPage = parseInt((currentScrollLeft)/screenWidth);" +
				"       var scrollTo = outerWidth * (currentPage);" +
				"       window.JSInterface.previousPage(screenWidth);" +
				"       }" +
				"   }" +
				"} ";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:previousPage()");
	}


	/**
	 * Runs the page lookup of jsCalculateNeededPage, scrolls the window to currentPage times
	 * window.outerWidth and reports that width, the page and the visibility flag to
	 * goToPageInChapter; the page index itself was computed against pageWidth.
	 */
	public void jsScrollIntoView(WebView webView, String element, int marginOffset, boolean makeBodyVisible, float density) {
		String jsMakeVisible = "false";

		if (makeBodyVisible) {
			jsMakeVisible = "true";
		}

		String methodCall = "javascript:function scrollIntoView () {" +

				jsCalculateNeededPage(density, marginOffset, element, webView) +
				"window.scrollTo(currentPage*outerWidth,0);" +
				"window.JSInterface.goToPageInChapter(outerWidth, currentPage, " + jsMakeVisible + ");" +
				"} ";

		Log.w("SCROLLINTO", "SCROLLINTO: " + methodCall);
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:scrollIntoView()");
	}

	/**
	 * Snaps the body's horizontal scroll to the nearest page edge: scrollLeft 1500 with outerWidth
	 * 1080 gives 1.39, rounded to page 1 and scrollLeft 1080.
	 */
	public void jsGetScrollPosition (WebView webView){
		Log.d("jsGetScrollPosition", "called");
		String methodCall =  "javascript:function getScrollPosition () {" +
				"var d = document.getElementsByTagName('body')[0];" +
				"var currentScrollLeft = d.scrollLeft;" +
				"var screenWidth = window.outerWidth;" +
				"var currentPage = Math.round(currentScrollLeft/screenWidth);" +
				"d.scrollLeft = screenWidth * (currentPage); " +
				"} ";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:getScrollPosition()");
	}

	/**
	 * Returns a getScrollPosition definition that truncates instead of rounding: scrollLeft 1900
	 * with width 1080 snaps to page 1, not 2.
	 */
	public String getScrollPosition() {
		Log.d("getScrollPosition", "called");
		String methodCall =  "javascript:function getScrollPosition () {" +
				"var d = document.getElementsByTagName('body')[0];" +
				"var currentScrollLeft = d.scrollLeft;" +
				"var screenWidth = window.outerWidth;" +
				"var currentPage = parseInt(currentScrollLeft/screenWidth);" +
				"d.scrollLeft = screenWidth * (currentPage); " +
				"} ";
		return methodCall;
	}

	/**
	 * Loads both applyTheme and removeTheme, then calls one: theme 1 adds the style element with
	 * id ldBlackStyleID that forces white text on p and h1 to h4, themes 0 and 2 remove it, and
	 * any other theme only leaves the definitions in the page.
	 */
	public void jsChangeTheme(WebView webView, int theme) {
		Log.d("jsChangeTheme", "called");

		// applyTheme checks for the style element first, so repeated calls add it once, and
		// changeTheme is reported only when it is actually added.
		String methodCall = "javascript:function applyTheme() {" +
				"var sheetToBeRemoved = document.getElementById('ldBlackStyleID');\n"+
				"if (sheetToBeRemoved == null) {" +
				"var ldBlackStyle = document.createElement('style');" +
				"ldBlackStyle.setAttribute(\"id\", \"ldBlackStyleID\");" +
				"ldBlackStyle.innerHTML = \"p,h1,h2,h3,h4 {color: white !important}\";" +
				"document.head.appendChild(ldBlackStyle);" +
				"window.JSInterface.changeTheme( " + theme + ");" +
				"}}";
		// The outer test reads the var declared inside it, which hoisting makes undefined at that
		// point, and undefined == null holds, so the lookup and removal always run; changeTheme is
		// reported whether or not a style element was found.
		String removeStyle = "javascript:function removeTheme() {" +
				"if (sheetToBeRemoved == null) {" +
				"var sheetToBeRemoved = document.getElementById('ldBlackStyleID');\n"+
				"if (sheetToBeRemoved != null) { " +
				"var sheetParent = sheetToBeRemoved.parentNode;\n"+
				"sheetParent.removeChild(sheetToBeRemoved);" +
				"}}" +
				"window.JSInterface.changeTheme( " + theme + ");" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl(removeStyle);
		if (theme == 0) {
			webView.loadUrl("javascript:removeTheme()");
		}else if (theme == 1) {
			webView.loadUrl("javascript:applyTheme()");
		} else if (theme == 2) {
			webView.loadUrl("javascript:removeTheme()");
		}
	}

	/**
	 * Loads and runs the same applyTheme as jsChangeTheme; a second call adds nothing and sends no
	 * changeTheme.
	 */
	public void jsApplyTheme(WebView webView, int theme) {
		Log.d("jsApplyTheme", "called");
		String methodCall = "javascript:function applyTheme() {" +
				"var sheetToBeRemoved = document.getElementById('ldBlackStyleID');\n"+
				"if (sheetToBeRemoved == null) {" +
				"var ldBlackStyle = document.createElement('style');" +
				"ldBlackStyle.setAttribute(\"id\", \"ldBlackStyleID\");" +

				"ldBlackStyle.innerHTML = \"p,h1,h2,h3,h4 {color: white !important}\";" +
				"document.head.appendChild(ldBlackStyle);" +
				"window.JSInterface.changeTheme( " + theme + ");" +
				"}}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:applyTheme()");
	}

	/**
	 * Loads and runs the same removeTheme as jsChangeTheme, reporting the given theme even when no
	 * style element was present.
	 */
	public void jsRemoveTheme(WebView webView, int theme) {
		Log.d("jsRemoveTheme", "called");
		Log.d("jsRemoveTheme", "param: theme:" + Integer.toString(theme));

		String methodCall = "javascript:function removeTheme() {" +
				"if (sheetToBeRemoved == null) {" +
				"var sheetToBeRemoved = document.getElementById('ldBlackStyleID');\n"+
				"if (sheetToBeRemoved != null) { " +
				"var sheetParent = sheetToBeRemoved.parentNode;\n"+
				"sheetParent.removeChild(sheetToBeRemoved);" +
				"}}" +
				"window.JSInterface.changeTheme( " + theme + ");" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:removeTheme()");

	}


	/**
	 * Picks the smallest page index i for which currentPosition lies between currentPercent and
	 * currentPercent + (i + 1) × percent / totalPages. Example: percent 10 and 5 pages give 2 per
	 * page; with currentPercent 40 and position 45, i = 2 is the first whose bound (46) reaches
	 * 45. If no page matches, or totalPages is 0, the finalPageNumber passed in is used.
	 */
	public void jsGoToPage(WebView webView, int totalPages, int currentPosition, int finalPageNumber, double percent, double currentPercent, int marginOffset, float density) {

		Log.d("jsGoToPage", "called");
		double pagePercentage = percent / totalPages;
		for (int i = 0; i < totalPages; i++){
			double lesser = currentPercent + (i+1) * pagePercentage;
			if (currentPosition >= currentPercent && currentPosition <= lesser) {
				finalPageNumber = i;
				break;
			}
		}
		Log.d("jsGoToPage", "goToPage: " + Integer.toString(finalPageNumber ));

		String methodCall = "javascript:function goToPage () {" +
				"var d = document.getElementsByTagName('body')[0];" +
				jsModifyScreenWidth(density, webView) +
				"var innerW = window.innerWidth; " +
				"window.JSInterface.goToPageInChapter(outerWidth, " + finalPageNumber + ", false); " +
				"} ";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:goToPage()");
	}

	/**
	 * Returns a definition only; once run, stopScroll blocks the default action of every later
	 * touchmove and stops other listeners on the event.
	 */
	public String stopScroll(){
		Log.d("stopScroll", "called");
		String methodCall = "javascript:function stopScroll() {" +
				"    document.ontouchmove = function(e){ e.preventDefault();e.stopImmediatePropagation(); }" +
				"}";
		return methodCall;
	}

	/**
	 * Installs the blocking handler at once through document.ontouchmove, replacing any handler
	 * previously set through that property; it stays until the page is reloaded or the property is
	 * changed.
	 */
	public void jsStopScroll(WebView webView){
		Log.d("jsStopScroll", "called");
		Log.w("STOP", "STOP SCROLL");
		String methodCall = "javascript:function stopScroll() {" +
				"    document.ontouchmove = function(e){ e.preventDefault(); }" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:stopScroll()");
	}

	/**
	 * Debounces scrolling: each scroll event clears the timer stored on window through jQuery's
	 * data store and starts a new 250 ms one, so getScrollPosition snaps to a page edge only after
	 * scrolling has paused. getScrollPosition is defined before scrollFinish runs, and each call
	 * of this method attaches one more scroll listener.
	 */
	public void jqScrollFinished(WebView webView) {
		Log.d("jqScrollFinished", "called");
		String jqMethodCall = "javascript:function scrollFinish() {" +
				"$(window).scroll(function() {\n" +
				"    clearTimeout($.data(this, 'scrollTimer'));\n" +
				"    $.data(this, 'scrollTimer', setTimeout(function() {\n" +
				"       getScrollPosition ();" +
				"    }, 250));\n" +
				"});" + "}";
		String jsMethodCall = "javascript:function getScrollPosition () {" +
				"var d = document.getElementsByTagName('body')[0];" +
				"var currentScrollLeft = d.scrollLeft;" +
				"var screenWidth = window.outerWidth;" +
				"var currentPage = parseInt(currentScrollLeft/screenWidth);" +
				"d.scrollLeft = screenWidth * (currentPage); " +
				"} ";
		webView.loadUrl(jsMethodCall);
		webView.loadUrl(jqMethodCall);
		webView.loadUrl("javascript:scrollFinish()");
	}

	/**
	 * Clears the selection through document.selection where that exists, otherwise through
	 * window.getSelection.
	 */
	public void jsClearSelection(WebView webView) {
		Log.d("jsClearSelection", "called");
		String methodCall = "javascript:function jsClearSelection() {" +
				"    if ( document.selection ) {" +
				"        document.selection.empty();" +
				"    } else if ( window.getSelection ) {" +
				"        window.getSelection().removeAllRanges();" +
				"    }" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:jsClearSelection()");
	}


	/**
	 * Loads only the definition, with no call. The time sent with the image source is Date.now()
	 * divided by 100, a count of tenths of a second that may carry a fraction.
	 */
	public void showImage(WebView webView) {
		Log.d("showImage", "called");

		String methodCall = "javascript:function showImage(e) {" +
				"var currentTime = Date.now()/100;" +
				"window.JSInterface.showImage(e.src, currentTime);" +
				"}";
		webView.loadUrl(methodCall);
	}

	/**
	 * Sends the xlink:href of the first image element inside the given element; an element without
	 * one makes getElementsByTagName return no entry and the attribute read throws.
	 */
	public void showImageSvg(WebView webView) {
		Log.d("showImageSvg", "called");

		String methodCall = "javascript:function showImageSvg(e) {" +
				"var currentTime = Date.now()/100;" +
				"var img = e.getElementsByTagName('image')[0]; " +
				"var url = img.getAttribute('xlink:href'); " +
				"window.JSInterface.showImage(url, currentTime); " +
				"}";
		webView.loadUrl(methodCall);
	}




	/**
	 * Sends the data-highlight value that insertSpan writes, for example data_highlight_120-135,
	 * to the app's onClickHighlight.
	 */
	public void onClickHighlight(WebView webView) {
		Log.d("onClickHighlight", "called");

		String methodCall = "javascript:function onClickHighlight(e) {" +
				"var highlightId = e.getAttribute('data-highlight');" +
				"window.JSInterface.onClickHighlight(highlightId);" +
				"}";
		webView.loadUrl(methodCall);
	}

	/**
	 * Sends the data-note value that insertSpan writes for notes, for example "120-135", to the
	 * app's onClickNote.
	 */
	public void onClickNote(WebView webView) {
		Log.d("onClickNote", "called");

		String methodCall = "javascript:function onClickNote(e) {" +
				"var noteId = e.getAttribute('data-note');" +
				"window.JSInterface.onClickNote(noteId);" +
				"}";
		webView.loadUrl(methodCall);
	}

	/**
	 * Reads the url attribute that initialize() in jsSplitHtml copies from each link's href before
	 * removing it.
	 */
	public void showHref(WebView webView) {
		Log.d("showHref", "called");

		// showHref() below runs it once with no link, which then does nothing.
		String methodCall = "javascript:function showHref(e) {" +
				"if (!e) { return; }" +
				"var getUrl = e.getAttribute(\"url\");" +

				"window.JSInterface.showHref(getUrl);" +
				"}";
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:showHref()");
	}

	//--------Search

	public void jsHighlightSearch(WebView webView, String searchText, String searchId, String searchNumber) {
		// Replaces the whole body's innerHTML with the marked-up copy, so every node in the
		// chapter is recreated: node references held by scripts are lost, while inline attributes
		// such as onclick survive as markup. searchArray is assigned without var and becomes a
		// page global.
		Log.d("jsHighlightSearch", "called");

		// escaped so the search text stays inside the single-quoted JS string literal
		String escapedSearchText = searchText == null ? null : searchText.replace("\\", "\\\\").replace("'", "\\'");
		String methodCall = "javascript:function jsHighlightSearch() {" +
				"            searchArray = ['" + escapedSearchText + "'];" +
				"\n" +
				"        if (!document.body || typeof(document.body.innerHTML) == \"undefined\") {\n" +
				"            return false;\n" +
				"        }" +
				"" +

				"        var bodyText = document.body.innerHTML;" +
				"        for (var i = 0; i < searchArray.length; i++) {" +
				"            bodyText = highlightSearch(bodyText, searchArray[i]);" +
				"        }" +
				"" +

				"        document.body.innerHTML = bodyText;" +
				"        return true;" +
				"}";

		// Searches a lowercased, diacritic-stripped copy of the body HTML and counts matches in
		// order of position, including matches inside tags. Only the match whose count equals
		// searchNumber is wrapped, and only if it lies outside a tag and outside a script element;
		// its span gets id searchId followed by the count, the orange background and a search-term
		// attribute. With searchId "s" and searchNumber "3", the third match becomes id s3. Both
		// values sit inside double quotes and must not contain one.
		String highlightSearchMethod = "javascript:function highlightSearch(bodyText2, searchTerm) {" +
				"            highlightStartTag = \"<font style='color:blue; background-color:#f58511;'>\";" +
				"            highlightEndTag = \"</font>\";" +
				"spanEndTag = \"</span>\";" +

				"" +
				"var newText = \"\";" +
				"        var i = -1;\n" +
				"        var lcSearchTerm = removeDiacritics(searchTerm.toLowerCase());\n" +
				"        var lcBodyText = bodyText2.toLowerCase();" +
				"        var lcBodyTextDiacritic = removeDiacritics(bodyText2.toLowerCase());\n" +
				"" +
				"        searchCounter = 1;" +
				"        searchId = \""+ searchId+"\";" +
				"        searchNumber = \""+ searchNumber +"\";" +
				"        backgroundColor = ' style=\"background-color: #f58511;\"';" +

				"        while (bodyText2.length > 0) {\n" +
				"            i = lcBodyTextDiacritic.indexOf(lcSearchTerm, i+1);\n" +
				"            if (i < 0) {\n" +
				"                newText += bodyText2;" +
				"                bodyText2 = \"\";\n" +
				"            } else {\n" +

				"if (searchCounter == searchNumber) {" +
				"                if (bodyText2.lastIndexOf(\">\", i) >= bodyText2.lastIndexOf(\"<\", i)) {" +
				"                    if (lcBodyTextDiacritic.lastIndexOf(\"/script>\", i) >= lcBodyTextDiacritic.lastIndexOf(\"<script\", i)) {" +
				"                        spanStartTag = \"<span id=\"+searchId+searchCounter+backgroundColor+\" search-term=true>\";" +
				"                        newText += bodyText2.substring(0, i) + spanStartTag + bodyText2.substr(i, searchTerm.length) + spanEndTag;" +
				"                        bodyText2 = bodyText2.substr(i + searchTerm.length);" +
				"                        lcBodyText = bodyText2.toLowerCase();" +
				"                        i = -1;" +
				"                    }" +
				"                }" +
				"}" +
				"                searchCounter += 1;" +
				"            }" +
				"        }" +
				"" +
				"        return newText;" +
				"}";

		// Replaces every character in each map entry's class with that entry's base string,
		// applying the entries in order; highlightSearch applies it to both the search term and
		// the body text, so accented and plain letters compare equal.
		String diacrits = "javascript:function removeDiacritics (str) {" +
				"var defaultDiacriticsRemovalMap = [\n" +
				"    {'base':'A', 'letters':/[\\u0041\\u24B6\\uFF21\\u00C0\\u00C1\\u00C2\\u1EA6\\u1EA4\\u1EAA\\u1EA8\\u00C3\\u0100\\u0102\\u1EB0\\u1EAE\\u1EB4\\u1EB2\\u0226\\u01E0\\u00C4\\u01DE\\u1EA2\\u00C5\\u01FA\\u01CD\\u0200\\u0202\\u1EA0\\u1EAC\\u1EB6\\u1E00\\u0104\\u023A\\u2C6F]/g},\n" +
				"    {'base':'AA','letters':/[\\uA732]/g},\n" +
				"    {'base':'AE','letters':/[\\u00C6\\u01FC\\u01E2]/g},\n" +
				"    {'base':'AO','letters':/[\\uA734]/g},\n" +
				"    {'base':'AU','letters':/[\\uA736]/g},\n" +
				"    {'base':'AV','letters':/[\\uA738\\uA73A]/g},\n" +
				"    {'base':'AY','letters':/[\\uA73C]/g},\n" +
				"    {'base':'B', 'letters':/[\\u0042\\u24B7\\uFF22\\u1E02\\u1E04\\u1E06\\u0243\\u0182\\u0181]/g},\n" +
				"    {'base':'C', 'letters':/[\\u0043\\u24B8\\uFF23\\u0106\\u0108\\u010A\\u010C\\u00C7\\u1E08\\u0187\\u023B\\uA73E]/g},\n" +
				"    {'base':'D', 'letters':/[\\u0044\\u24B9\\uFF24\\u1E0A\\u010E\\u1E0C\\u1E10\\u1E12\\u1E0E\\u0110\\u018B\\u018A\\u0189\\uA779]/g},\n" +
				"    {'base':'DZ','letters':/[\\u01F1\\u01C4]/g},\n" +
				"    {'base':'Dz','letters':/[\\u01F2\\u01C5]/g},\n" +
				"    {'base':'E', 'letters':/[\\u0045\\u24BA\\uFF25\\u00C8\\u00C9\\u00CA\\u1EC0\\u1EBE\\u1EC4\\u1EC2\\u1EBC\\u0112\\u1E14\\u1E16\\u0114\\u0116\\u00CB\\u1EBA\\u011A\\u0204\\u0206\\u1EB8\\u1EC6\\u0228\\u1E1C\\u0118\\u1E18\\u1E1A\\u0190\\u018E]/g},\n" +
				"    {'base':'F', 'letters':/[\\u0046\\u24BB\\uFF26\\u1E1E\\u0191\\uA77B]/g},\n" +
				"    {'base':'G', 'letters':/[\\u0047\\u24BC\\uFF27\\u01F4\\u011C\\u1E20\\u011E\\u0120\\u01E6\\u0122\\u01E4\\u0193\\uA7A0\\uA77D\\uA77E]/g},\n" +
				"    {'base':'H', 'letters':/[\\u0048\\u24BD\\uFF28\\u0124\\u1E22\\u1E26\\u021E\\u1E24\\u1E28\\u1E2A\\u0126\\u2C67\\u2C75\\uA78D]/g},\n" +
				"    {'base':'I', 'letters':/[\\u0049\\u24BE\\uFF29\\u00CC\\u00CD\\u00CE\\u0128\\u012A\\u012C\\u0130\\u00CF\\u1E2E\\u1EC8\\u01CF\\u0208\\u020A\\u1ECA\\u012E\\u1E2C\\u0197]/g},\n" +
				"    {'base':'J', 'letters':/[\\u004A\\u24BF\\uFF2A\\u0134\\u0248]/g},\n" +
				"    {'base':'K', 'letters':/[\\u004B\\u24C0\\uFF2B\\u1E30\\u01E8\\u1E32\\u0136\\u1E34\\u0198\\u2C69\\uA740\\uA742\\uA744\\uA7A2]/g},\n" +
				"    {'base':'L', 'letters':/[\\u004C\\u24C1\\uFF2C\\u013F\\u0139\\u013D\\u1E36\\u1E38\\u013B\\u1E3C\\u1E3A\\u0141\\u023D\\u2C62\\u2C60\\uA748\\uA746\\uA780]/g},\n" +
				"    {'base':'LJ','letters':/[\\u01C7]/g},\n" +
				"    {'base':'Lj','letters':/[\\u01C8]/g},\n" +
				"    {'base':'M', 'letters':/[\\u004D\\u24C2\\uFF2D\\u1E3E\\u1E40\\u1E42\\u2C6E\\u019C]/g},\n" +
				"    {'base':'N', 'letters':/[\\u004E\\u24C3\\uFF2E\\u01F8\\u0143\\u00D1\\u1E44\\u0147\\u1E46\\u0145\\u1E4A\\u1E48\\u0220\\u019D\\uA790\\uA7A4]/g},\n" +
				"    {'base':'NJ','letters':/[\\u01CA]/g},\n" +
				"    {'base':'Nj','letters':/[\\u01CB]/g},\n" +
				"    {'base':'O', 'letters':/[\\u004F\\u24C4\\uFF2F\\u00D2\\u00D3\\u00D4\\u1ED2\\u1ED0\\u1ED6\\u1ED4\\u00D5\\u1E4C\\u022C\\u1E4E\\u014C\\u1E50\\u1E52\\u014E\\u022E\\u0230\\u00D6\\u022A\\u1ECE\\u0150\\u01D1\\u020C\\u020E\\u01A0\\u1EDC\\u1EDA\\u1EE0\\u1EDE\\u1EE2\\u1ECC\\u1ED8\\u01EA\\u01EC\\u00D8\\u01FE\\u0186\\u019F\\uA74A\\uA74C]/g},\n" +
				"    {'base':'OI','letters':/[\\u01A2]/g},\n" +
				"    {'base':'OO','letters':/[\\uA74E]/g},\n" +
				"    {'base':'OU','letters':/[\\u0222]/g},\n" +
				"    {'base':'P', 'letters':/[\\u0050\\u24C5\\uFF30\\u1E54\\u1E56\\u01A4\\u2C63\\uA750\\uA752\\uA754]/g},\n" +
				"    {'base':'Q', 'letters':/[\\u0051\\u24C6\\uFF31\\uA756\\uA758\\u024A]/g},\n" +
				"    {'base':'R', 'letters':/[\\u0052\\u24C7\\uFF32\\u0154\\u1E58\\u0158\\u0210\\u0212\\u1E5A\\u1E5C\\u0156\\u1E5E\\u024C\\u2C64\\uA75A\\uA7A6\\uA782]/g},\n" +
				"    {'base':'S', 'letters':/[\\u0053\\u24C8\\uFF33\\u1E9E\\u015A\\u1E64\\u015C\\u1E60\\u0160\\u1E66\\u1E62\\u1E68\\u0218\\u015E\\u2C7E\\uA7A8\\uA784]/g},\n" +
				"    {'base':'T', 'letters':/[\\u0054\\u24C9\\uFF34\\u1E6A\\u0164\\u1E6C\\u021A\\u0162\\u1E70\\u1E6E\\u0166\\u01AC\\u01AE\\u023E\\uA786]/g},\n" +
				"    {'base':'TZ','letters':/[\\uA728]/g},\n" +
				"    {'base':'U', 'letters':/[\\u0055\\u24CA\\uFF35\\u00D9\\u00DA\\u00DB\\u0168\\u1E78\\u016A\\u1E7A\\u016C\\u00DC\\u01DB\\u01D7\\u01D5\\u01D9\\u1EE6\\u016E\\u0170\\u01D3\\u0214\\u0216\\u01AF\\u1EEA\\u1EE8\\u1EEE\\u1EEC\\u1EF0\\u1EE4\\u1E72\\u0172\\u1E76\\u1E74\\u0244]/g},\n" +
				"    {'base':'V', 'letters':/[\\u0056\\u24CB\\uFF36\\u1E7C\\u1E7E\\u01B2\\uA75E\\u0245]/g},\n" +
				"    {'base':'VY','letters':/[\\uA760]/g},\n" +
				"    {'base':'W', 'letters':/[\\u0057\\u24CC\\uFF37\\u1E80\\u1E82\\u0174\\u1E86\\u1E84\\u1E88\\u2C72]/g},\n" +
				"    {'base':'X', 'letters':/[\\u0058\\u24CD\\uFF38\\u1E8A\\u1E8C]/g},\n" +
				"    {'base':'Y', 'letters':/[\\u0059\\u24CE\\uFF39\\u1EF2\\u00DD\\u0176\\u1EF8\\u0232\\u1E8E\\u0178\\u1EF6\\u1EF4\\u01B3\\u024E\\u1EFE]/g},\n" +
				"    {'base':'Z', 'letters':/[\\u005A\\u24CF\\uFF3A\\u0179\\u1E90\\u017B\\u017D\\u1E92\\u1E94\\u01B5\\u0224\\u2C7F\\u2C6B\\uA762]/g},\n" +
				"    {'base':'a', 'letters':/[\\u0061\\u24D0\\uFF41\\u1E9A\\u00E0\\u00E1\\u00E2\\u1EA7\\u1EA5\\u1EAB\\u1EA9\\u00E3\\u0101\\u0103\\u1EB1\\u1EAF\\u1EB5\\u1EB3\\u0227\\u01E1\\u00E4\\u01DF\\u1EA3\\u00E5\\u01FB\\u01CE\\u0201\\u0203\\u1EA1\\u1EAD\\u1EB7\\u1E01\\u0105\\u2C65\\u0250]/g},\n" +
				"    {'base':'aa','letters':/[\\uA733]/g},\n" +
				"    {'base':'ae','letters':/[\\u00E6\\u01FD\\u01E3]/g},\n" +
				"    {'base':'ao','letters':/[\\uA735]/g},\n" +
				"    {'base':'au','letters':/[\\uA737]/g},\n" +
				"    {'base':'av','letters':/[\\uA739\\uA73B]/g},\n" +
				"    {'base':'ay','letters':/[\\uA73D]/g},\n" +
				"    {'base':'b', 'letters':/[\\u0062\\u24D1\\uFF42\\u1E03\\u1E05\\u1E07\\u0180\\u0183\\u0253]/g},\n" +
				"    {'base':'c', 'letters':/[\\u0063\\u24D2\\uFF43\\u0107\\u0109\\u010B\\u010D\\u00E7\\u1E09\\u0188\\u023C\\uA73F\\u2184]/g},\n" +
				"    {'base':'d', 'letters':/[\\u0064\\u24D3\\uFF44\\u1E0B\\u010F\\u1E0D\\u1E11\\u1E13\\u1E0F\\u0111\\u018C\\u0256\\u0257\\uA77A]/g},\n" +
				"    {'base':'dz','letters':/[\\u01F3\\u01C6]/g},\n" +
				"    {'base':'e', 'letters':/[\\u0065\\u24D4\\uFF45\\u00E8\\u00E9\\u00EA\\u1EC1\\u1EBF\\u1EC5\\u1EC3\\u1EBD\\u0113\\u1E15\\u1E17\\u0115\\u0117\\u00EB\\u1EBB\\u011B\\u0205\\u0207\\u1EB9\\u1EC7\\u0229\\u1E1D\\u0119\\u1E19\\u1E1B\\u0247\\u025B\\u01DD]/g},\n" +
				"    {'base':'f', 'letters':/[\\u0066\\u24D5\\uFF46\\u1E1F\\u0192\\uA77C]/g},\n" +
				"    {'base':'g', 'letters':/[\\u0067\\u24D6\\uFF47\\u01F5\\u011D\\u1E21\\u011F\\u0121\\u01E7\\u0123\\u01E5\\u0260\\uA7A1\\u1D79\\uA77F]/g},\n" +
				"    {'base':'h', 'letters':/[\\u0068\\u24D7\\uFF48\\u0125\\u1E23\\u1E27\\u021F\\u1E25\\u1E29\\u1E2B\\u1E96\\u0127\\u2C68\\u2C76\\u0265]/g},\n" +
				"    {'base':'hv','letters':/[\\u0195]/g},\n" +
				"    {'base':'i', 'letters':/[\\u0069\\u24D8\\uFF49\\u00EC\\u00ED\\u00EE\\u0129\\u012B\\u012D\\u00EF\\u1E2F\\u1EC9\\u01D0\\u0209\\u020B\\u1ECB\\u012F\\u1E2D\\u0268\\u0131]/g},\n" +
				"    {'base':'j', 'letters':/[\\u006A\\u24D9\\uFF4A\\u0135\\u01F0\\u0249]/g},\n" +
				"    {'base':'k', 'letters':/[\\u006B\\u24DA\\uFF4B\\u1E31\\u01E9\\u1E33\\u0137\\u1E35\\u0199\\u2C6A\\uA741\\uA743\\uA745\\uA7A3]/g},\n" +
				"    {'base':'l', 'letters':/[\\u006C\\u24DB\\uFF4C\\u0140\\u013A\\u013E\\u1E37\\u1E39\\u013C\\u1E3D\\u1E3B\\u017F\\u0142\\u019A\\u026B\\u2C61\\uA749\\uA781\\uA747]/g},\n" +
				"    {'base':'lj','letters':/[\\u01C9]/g},\n" +
				"    {'base':'m', 'letters':/[\\u006D\\u24DC\\uFF4D\\u1E3F\\u1E41\\u1E43\\u0271\\u026F]/g},\n" +
				"    {'base':'n', 'letters':/[\\u006E\\u24DD\\uFF4E\\u01F9\\u0144\\u00F1\\u1E45\\u0148\\u1E47\\u0146\\u1E4B\\u1E49\\u019E\\u0272\\u0149\\uA791\\uA7A5]/g},\n" +
				"    {'base':'nj','letters':/[\\u01CC]/g},\n" +
				"    {'base':'o', 'letters':/[\\u006F\\u24DE\\uFF4F\\u00F2\\u00F3\\u00F4\\u1ED3\\u1ED1\\u1ED7\\u1ED5\\u00F5\\u1E4D\\u022D\\u1E4F\\u014D\\u1E51\\u1E53\\u014F\\u022F\\u0231\\u00F6\\u022B\\u1ECF\\u0151\\u01D2\\u020D\\u020F\\u01A1\\u1EDD\\u1EDB\\u1EE1\\u1EDF\\u1EE3\\u1ECD\\u1ED9\\u01EB\\u01ED\\u00F8\\u01FF\\u0254\\uA74B\\uA74D\\u0275]/g},\n" +
				"    {'base':'oi','letters':/[\\u01A3]/g},\n" +
				"    {'base':'ou','letters':/[\\u0223]/g},\n" +
				"    {'base':'oo','letters':/[\\uA74F]/g},\n" +
				"    {'base':'p','letters':/[\\u0070\\u24DF\\uFF50\\u1E55\\u1E57\\u01A5\\u1D7D\\uA751\\uA753\\uA755]/g},\n" +
				"    {'base':'q','letters':/[\\u0071\\u24E0\\uFF51\\u024B\\uA757\\uA759]/g},\n" +
				"    {'base':'r','letters':/[\\u0072\\u24E1\\uFF52\\u0155\\u1E59\\u0159\\u0211\\u0213\\u1E5B\\u1E5D\\u0157\\u1E5F\\u024D\\u027D\\uA75B\\uA7A7\\uA783]/g},\n" +
				"    {'base':'s','letters':/[\\u0073\\u24E2\\uFF53\\u00DF\\u015B\\u1E65\\u015D\\u1E61\\u0161\\u1E67\\u1E63\\u1E69\\u0219\\u015F\\u023F\\uA7A9\\uA785\\u1E9B]/g},\n" +
				"    {'base':'t','letters':/[\\u0074\\u24E3\\uFF54\\u1E6B\\u1E97\\u0165\\u1E6D\\u021B\\u0163\\u1E71\\u1E6F\\u0167\\u01AD\\u0288\\u2C66\\uA787]/g},\n" +
				"    {'base':'tz','letters':/[\\uA729]/g},\n" +
				"    {'base':'u','letters':/[\\u0075\\u24E4\\uFF55\\u00F9\\u00FA\\u00FB\\u0169\\u1E79\\u016B\\u1E7B\\u016D\\u00FC\\u01DC\\u01D8\\u01D6\\u01DA\\u1EE7\\u016F\\u0171\\u01D4\\u0215\\u0217\\u01B0\\u1EEB\\u1EE9\\u1EEF\\u1EED\\u1EF1\\u1EE5\\u1E73\\u0173\\u1E77\\u1E75\\u0289]/g},\n" +
				"    {'base':'v','letters':/[\\u0076\\u24E5\\uFF56\\u1E7D\\u1E7F\\u028B\\uA75F\\u028C]/g},\n" +
				"    {'base':'vy','letters':/[\\uA761]/g},\n" +
				"    {'base':'w','letters':/[\\u0077\\u24E6\\uFF57\\u1E81\\u1E83\\u0175\\u1E87\\u1E85\\u1E98\\u1E89\\u2C73]/g},\n" +
				"    {'base':'x','letters':/[\\u0078\\u24E7\\uFF58\\u1E8B\\u1E8D]/g},\n" +
				"    {'base':'y','letters':/[\\u0079\\u24E8\\uFF59\\u1EF3\\u00FD\\u0177\\u1EF9\\u0233\\u1E8F\\u00FF\\u1EF7\\u1E99\\u1EF5\\u01B4\\u024F\\u1EFF]/g},\n" +
				"    {'base':'z','letters':/[\\u007A\\u24E9\\uFF5A\\u017A\\u1E91\\u017C\\u017E\\u1E93\\u1E95\\u01B6\\u0225\\u0240\\u2C6C\\uA763]/g}\n" +
				"];" +
				"var changes;" +
				"                    if(!changes) {" +
				"                        changes = defaultDiacriticsRemovalMap;" +
				"                    }" +
				"                    for(var i=0; i<changes.length; i++) {" +
				"                        str = str.replace(changes[i].letters, changes[i].base);" +
				"                    }" +
				"" +
				"                    return str;" +
				"                }";





		// removeDiacritics and highlightSearch are loaded before jsHighlightSearch is defined and
		// called, since the search calls both by name.
		webView.loadUrl(diacrits);
		webView.loadUrl(highlightSearchMethod);
		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:jsHighlightSearch()");
	}


	/**
	 * Unwraps every span that has a search-term attribute, whatever its value, keeping the text
	 * and removing only the markup added by jsHighlightSearch.
	 */
	public void removeSearchHighlight(WebView webView) {
		Log.d("removeSearchHighlight", "called");

		String methodCall = "javascript:function removeSearchHighlight() {"+
				"        var spansToDelete = [ ];" +
				"        var spans = document.getElementsByTagName(\"span\");" +
				"        var dataAttr = \"search-term\";" +
				"        var found = false;" +
				"        for (var i = 0; i < spans.length; i++) {" +
				"            var span = spans[i];" +
				"            if (span.hasAttribute(dataAttr)) {" +
				"                spansToDelete.push(span);" +
				"                found = true;" +
				"            }" +
				"        }" +
				"        if (!found) {" +
				"        } else {" +
				"            var doc = document;" +
				"            var aux = doc.createElement('span');" +
				"            for(var i = 0; i < spansToDelete.length; i++){" +
				"                var node = spansToDelete[i];  " +
				"                var parent = node.parentNode;  " +
				"                while( node.firstChild ) {  " +
				"                    parent.insertBefore(  node.firstChild, node );  " +
				"                }  " +
				"                parent.removeChild( node );" +
				"            }" +
				"        }" +
				"    }";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:removeSearchHighlight()");

	}

	/**
	 * Sends the current selection's text to shareTextIntent; an empty selection sends an empty
	 * string.
	 */
	public void jsTextContent(WebView webView) {
		Log.d("jsTextContent", "called");

		String methodCall = "javascript:function textContent() {"+
				"var sel = window.getSelection();" +
				"var quote = sel.toString();" +
				"window.JSInterface.shareTextIntent(quote);" +
				"}";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:textContent()");
	}

	/**
	 * Rebuilds the selection from body-wide offsets with createSelectionAndRange, which this
	 * method does not load; it must already be in the page, as insertHighlightNote loads it. The
	 * rebuilt range stays selected afterwards.
	 */
	public void jsTextContentFromRange(WebView webView, int startIndex, int endIndex) {
		Log.d("jsTextContentFromRange", "called");

		String methodCall = "javascript:function textContent() {"+
				"var range = createSelectionAndRange(document.body, " + startIndex + ", " + endIndex + ");" +
				"var sel = window.getSelection();" +
				"var quote = sel.toString();" +
				"window.JSInterface.shareTextIntent(quote);" +
				"}";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:textContent()");
	}

	/**
	 * Sends the current selection's text to copyTextClipboard.
	 */
	public void jsTextToClipboard(WebView webView) {
		Log.d("jsTextToClipboard", "called");

		String methodCall = "javascript:function textToClipboard() {"+
				"var sel = window.getSelection();" +
				"var quote = sel.toString();" +
				"window.JSInterface.copyTextClipboard(quote);" +
				"}";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:textToClipboard()");

	}

	/**
	 * Same requirement as jsTextContentFromRange: createSelectionAndRange must already be defined
	 * in the page, and the rebuilt range remains the selection after the copy.
	 */
	public void jsTextToClipboardFromRange(WebView webView, int startIndex, int endIndex) {
		Log.d("ToClipboardFromRange", "called");

		String methodCall = "javascript:function textToClipboard() {"+
				"var range = createSelectionAndRange(document.body, " + startIndex + ", " + endIndex + ");" +
				"var sel = window.getSelection();" +
				"var quote = sel.toString();" +
				"window.JSInterface.copyTextClipboard(quote);" +
				"}";

		webView.loadUrl(methodCall);
		webView.loadUrl("javascript:textToClipboard()");
	}


}
