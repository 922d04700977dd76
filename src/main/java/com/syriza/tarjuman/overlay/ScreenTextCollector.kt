package com.syriza.tarjuman.overlay

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.syriza.tarjuman.core.MessageText
import com.syriza.tarjuman.core.TextOps

/**
 * Reads the visible text on screen from the accessibility tree, skipping this
 * app's own UI.
 */
object ScreenTextCollector {

    private const val MAX_NODES = 1500
    private const val MAX_DEPTH = 60

    /**
     * @param screen the screen bounds; node bounds are clipped to it
     * @param minPx smallest width/height a text node needs to be listed
     */
    fun collect(service: AccessibilityService, screen: Rect, minPx: Int): List<ScreenText> {
        val own = service.packageName
        val walker = Walker(own, screen, minPx)

        // Topmost window first, so windows above can hide text they cover.
        val windows = try {
            // A higher layer sits on top. If the window list throws, it is treated as empty and
            // the fallback below runs.
            service.windows.sortedByDescending { it.layer }
        } catch (_: Exception) { emptyList() }

        for (window in windows) {
            if (walker.visited >= MAX_NODES) break
            try {
                // Skip keyboard, accessibility-overlay and split-screen-divider windows.
                when (window.type) {
                    AccessibilityWindowInfo.TYPE_INPUT_METHOD,
                    AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY,
                    AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER -> continue
                }
                val root = window.root ?: continue
                // This app's windows are skipped entirely, so they never add to covered.
                if (root.packageName?.toString() == own) continue
                val winRect = Rect().also { window.getBoundsInScreen(it) }
                val before = walker.out.size
                // The window is walked before its bounds join covered, so its own text is not
                // hidden by itself.
                walker.walk(root, 0, null)
                // A system window that contributed no text doesn't hide what lies
                // beneath it.
                if (window.type == AccessibilityWindowInfo.TYPE_SYSTEM && walker.out.size <= before) {
                    continue
                }
                // Text of lower windows underneath this one is hidden by it.
                walker.covered.op(winRect, Region.Op.UNION)
            } catch (_: Exception) {
            }
        }

        // Nothing found through the window list: fall back to the active window's root.
        if (walker.out.isEmpty()) {
            try {
                val root = service.rootInActiveWindow
                if (root != null && root.packageName?.toString() != own) {
                    // Start over without coverage or node budget.
                    walker.covered.setEmpty()
                    walker.visited = 0
                    walker.walk(root, 0, null)
                }
            } catch (_: Exception) {
            }
        }
        return cleanUp(walker.out)
    }

    /**
     * Strips metadata and sender names from the collected texts and drops those
     * left empty or trivial.
     */
    private fun cleanUp(raw: List<ScreenText>): List<ScreenText> {
        // Sender names are looked up only in description texts.
        val descriptions = raw.filter { it.fromDescription }.map { it.text }
        val senders = MessageText.sendersOf(descriptions)
        // isMetaOnly is checked on the raw text and again after cleaning, since cleaning can leave
        // only metadata behind.
        return raw.mapNotNull { item ->
            if (MessageText.isMetaOnly(item.text)) return@mapNotNull null
            val text = MessageText.clean(item.text, item.fromDescription, senders)
            if (text.isEmpty() || MessageText.isMetaOnly(text) || TextOps.isTrivial(text)) {
                null
            } else {
                item.copy(text = text)
            }
        }
    }

    /** The package of the app in front. */
    fun activePackage(service: AccessibilityService): String? = try {
        service.rootInActiveWindow?.packageName?.toString()
    } catch (_: Exception) {
        null
    }

    private class Walker(
        private val ownPackage: String,
        private val screen: Rect,
        private val minPx: Int,
    ) {
        val out = ArrayList<ScreenText>()
        // Nodes already reported, keyed by their bounds; a longer text with the
        // same bounds replaces the earlier one.
        private val byRect = HashMap<String, Int>()
        // Screen area taken by windows already walked; text beneath it is hidden.
        val covered = Region()
        var visited = 0

        private fun add(node: AccessibilityNodeInfo, text: String, fromDescription: Boolean) {
            if (TextOps.isTrivial(text)) return
            val r = Rect()
            node.getBoundsInScreen(r)
            // intersect also clips r to the screen, so the size check and the dedupe key use only
            // the visible part.
            if (!r.intersect(screen)) return           // off-screen (scrolled away)
            if (r.width() < minPx || r.height() < minPx) return
            // Hidden under a window above.
            if (!covered.isEmpty && covered.contains(r.centerX(), r.centerY())) return
            val key = r.flattenToString()
            val existing = byRect[key]
            if (existing != null) {
                if (text.length > out[existing].text.length) {
                    out[existing] = ScreenText(text, r, fromDescription)
                }
                return
            }
            // Stores the entry's index in out. Entries are only replaced in place, never removed,
            // so stored indexes stay valid.
            byRect[key] = out.size
            out += ScreenText(text, r, fromDescription)
        }

        private fun isTextView(node: AccessibilityNodeInfo): Boolean {
            val cls = node.className?.toString().orEmpty()
            // Matching is on the class-name suffix; a null class name becomes "" and matches
            // nothing.
            return cls.endsWith("TextView") || cls.endsWith("EditText") || cls.endsWith("Text")
        }

        private fun isIconLike(node: AccessibilityNodeInfo): Boolean {
            val cls = node.className?.toString().orEmpty()
            return cls.endsWith("ImageView") || cls.endsWith("ImageButton") ||
                cls.endsWith(".Button")
        }

        // inheritedText: the nearest ancestor's own text; a text equal to it is
        // not reported again.
        fun walk(node: AccessibilityNodeInfo?, depth: Int, inheritedText: String?) {
            // Depth runs from 0 to MAX_DEPTH inclusive. MAX_NODES is shared across every window
            // walked, so later, lower windows may get no budget at all.
            if (node == null || depth > MAX_DEPTH || visited >= MAX_NODES) return
            // Every node entered counts toward the budget, including invisible nodes and nodes of
            // this app.
            visited++
            try {
                if (!node.isVisibleToUser) return
                if (node.packageName?.toString() == ownPackage) return // never our own UI

                // The node's own text, unless it is only showing its hint.
                val label = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    node.isShowingHintText
                ) "" else node.text?.toString()?.trim().orEmpty()
                if (label.isNotEmpty()) {
                    // Text on anything but a text widget counts as a description.
                    if (label != inheritedText) {
                        add(node, label, fromDescription = !isTextView(node))
                    }
                    // Children inherit this label, so a descendant repeating it is dropped, yet
                    // its other text is still collected.
                    walkChildren(node, depth, label)
                    return
                }
                // No own text: fall back to the content description, but only when
                // no descendant reported anything.
                val sizeBefore = out.size
                walkChildren(node, depth, inheritedText)
                // Replacing an existing entry does not grow out, so a descendant that only
                // replaced one still lets this node's description be added.
                if (out.size == sizeBefore) {
                    val desc = node.contentDescription?.toString()?.trim().orEmpty()
                    // Icons and buttons are not listed by their description alone.
                    if (desc.isNotEmpty() && desc != inheritedText && !isIconLike(node)) {
                        add(node, desc, fromDescription = true)
                    }
                }
            } catch (_: Exception) {
                // Nodes can go stale mid-walk; skip them and keep going.
            }
        }

        private fun walkChildren(
            node: AccessibilityNodeInfo,
            depth: Int,
            inheritedText: String?,
        ) {
            // If the child count can't be read, the node is treated as a leaf.
            val count = try { node.childCount } catch (_: Exception) { 0 }
            for (i in 0 until count) {
                if (visited >= MAX_NODES) return
                val child = try { node.getChild(i) } catch (_: Exception) { null }
                walk(child, depth + 1, inheritedText)
            }
        }
    }
}
