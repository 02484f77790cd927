/*
 * Gives a dragged row its graphicsLayer block: it moves with the drag offset and is drawn slightly
 * enlarged, raised and rounded.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

private class DraggedItemGraphicsLayer(
    private val drag: ProductDragState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Shifts the row vertically by the current drag offset, in pixels.
        graphicsLayer.translationY = drag.draggingItemOffset
        graphicsLayer.scaleX = 1.03f
        graphicsLayer.scaleY = 1.03f
        // Dp needs the layer's density, so 8 dp becomes 16 px at density 2.
        graphicsLayer.shadowElevation = with(graphicsLayer) { 8.dp.toPx() }
        graphicsLayer.shape = RoundedCornerShape(20.dp)
        // Keeps the scaled content inside the rounded corners.
        graphicsLayer.clip = true
    }
}

/** What a dragged row's graphicsLayer applies. */
internal fun dragLayerBlock(drag: ProductDragState): GraphicsLayerScope.() -> Unit = DraggedItemGraphicsLayer(drag)
