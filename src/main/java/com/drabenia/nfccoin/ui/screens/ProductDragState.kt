package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.channels.Channel

/**
 * Sleep-state voor het herschikken van rijen in een LazyColumn.
 *
 * - start(offset) zoekt de zichtbare rij onder de aanwijzer en begint het slepen.
 * - drag(dy, onMove) verschuift de gesleepte rij; zodra het midden ervan over een andere
 *   zichtbare rij valt, wordt onMove aangeroepen zodat de parent de lijst herschikt.
 *   Komt de rij buiten de viewport, dan wordt via scrollChannel meegescrold.
 */
class ProductDragState(private val listState: LazyListState) {
    var draggingIndex: Int? by mutableStateOf(null)
        private set

    private var initialOffset by mutableFloatStateOf(0f)
    private var draggedDelta by mutableFloatStateOf(0f)

    /** Channel voor scroll-correcties uit suspendable code (scrollToItem, scrollBy). */
    val scrollChannel = Channel<suspend (LazyListState) -> Unit>(Channel.UNLIMITED)

    val draggingItemOffset: Float
        get() {
            val item = draggingItem ?: return 0f
            // Row's current layout offset is subtracted, so after a swap moves the row, the shift
            // still tracks the pointer: start 100, dragged 60, new offset 160 gives 0.
            return initialOffset + draggedDelta - item.offset
        }

    private val draggingItem: LazyListItemInfo?
        get() = draggingIndex?.let { idx ->
            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == idx }
        }

    fun start(offset: Offset): Boolean {
        val y = offset.y.toInt()
        // Both edges are inclusive, so a shared boundary pixel selects the earlier row.
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.offset <= y && y <= (item.offset + item.size)
        } ?: return false
        draggingIndex = target.index
        initialOffset = target.offset.toFloat()
        draggedDelta = 0f
        return true
    }

    fun drag(dy: Float, onMove: (Int, Int) -> Unit) {
        // Does nothing if the dragged row is no longer visible.
        val item = draggingItem ?: return

        draggedDelta += dy
        val dragged = draggedDelta + initialOffset
        val draggedEnd = dragged + item.size
        // Midpoint of the dragged row: top 100, size 50 gives 125.
        val triggerY = ((dragged + draggedEnd) / 2).toInt()

        val other = listState.layoutInfo.visibleItemsInfo.firstOrNull { candidate ->
            candidate.index != item.index &&
                candidate.offset <= triggerY && triggerY <= (candidate.offset + candidate.size)
        }

        if (other != null) {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            val firstVisibleOffset = listState.firstVisibleItemScrollOffset

            onMove(item.index, other.index)
            // Only the index follows the moved row; initialOffset and draggedDelta keep measuring
            // from the drag start.
            draggingIndex = other.index

            // Scrollpositie herstellen als de eerste zichtbare rij bij de wissel betrokken is.
            if (item.index == firstVisibleIndex || other.index == firstVisibleIndex) {
                scrollChannel.trySend { it.scrollToItem(firstVisibleIndex, firstVisibleOffset) }
            }
        } else {
            val viewport = listState.layoutInfo
            val ds = dragged - viewport.viewportStartOffset
            val de = draggedEnd - viewport.viewportEndOffset
            when {
                // Scrolls only by the overflow past the viewport edge, and only in the drag
                // direction.
                draggedDelta > 0 && de > 0 -> scrollChannel.trySend { it.scrollBy(de) }
                draggedDelta < 0 && ds < 0 -> scrollChannel.trySend { it.scrollBy(ds) }
            }
        }
    }

    fun cancel() {
        draggingIndex = null
        draggedDelta = 0f
        initialOffset = 0f
    }
}
