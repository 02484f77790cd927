/*
 * Draws one row of a reorderable product list inside a lazy list item, with a drag handle, a
 * colour stripe, the name and price, and edit and delete buttons. ProductItemContent is built with
 * the product list, a shared ProductDragState and two callbacks, and is then invoked once per item
 * with that item's LazyItemScope and index. The index picks the product from items and is compared
 * with dragState.draggingIndex. That comparison decides whether the row is placed by the drag
 * layer or animated by the list. The callbacks receive the ProductEntity itself, not its position.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.ui.theme.BlockPalette

/**
 * items is read by position, so it must be the same list, in the same order, that the lazy list
 * uses to produce the indices passed to invoke.
 */
internal class ProductItemContent(
    private val items: List<ProductEntity>,
    private val dragState: ProductDragState,
    private val onEdit: (ProductEntity) -> Unit,
    private val onDelete: (ProductEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: index is within 0 until items.size, otherwise this lookup throws
        // IndexOutOfBoundsException.
        val p = items[index]
        // The dragged row is lifted above its neighbours and follows the drag layer
        val dragBoost = dragState.draggingIndex == index
        Row(
            modifier = Modifier
                .then(
                    if (dragBoost) {
                        // zIndex(1f) draws this row above siblings left at the default 0. The
                        // graphicsLayer block is remembered per dragState instance, so the same
                        // block is reused across recompositions instead of being rebuilt each
                        // time.
                        Modifier
                            .zIndex(1f)
                            .graphicsLayer(remember(dragState) { dragLayerBlock(dragState) })
                    } else {
                        // animateItem is an extension on LazyItemScope, hence with(scope). It
                        // animates placement changes when items are reordered, and it is left off
                        // the dragged row so the list's placement animation does not act on it
                        // while the drag layer moves it.
                        with(scope) { Modifier.animateItem() }
                    },
                )
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(20.dp),
                )
                .padding(start = 4.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.DragIndicator,
                contentDescription = "Mantén pulsado y arrastra para mover ${p.name}",
                modifier = Modifier
                    .padding(end = 6.dp)
                    .size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The thin stripe takes its colour from the product's colorIndex through BlockPalette.
            // It is a fixed 8 by 32 dp with rounded corners.
            Box(
                modifier = Modifier
                    .padding(end = 12.dp)
                    .width(8.dp)
                    .height(32.dp)
                    .background(
                        BlockPalette.fromId(p.colorIndex).container(),
                        RoundedCornerShape(4.dp),
                    ),
            )
            // weight(1f) gives the text column all width left after the fixed-size icon, stripe
            // and buttons, so the two buttons stay at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = p.name,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // The price is kept as whole cents in priceCents and turned into display text only
                // here, through Money.format.
                Text(
                    text = Money.format(p.priceCents),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                )
            }
            // The lambda captures p from this composition, so onEdit gets the product shown in
            // this row.
            IconButton(onClick = { onEdit(p) }) {
                Icon(
                    imageVector = Icons.Outlined.Edit,
                    contentDescription = "Editar ${p.name}",
                )
            }
            // Delete uses the theme's error colour to set it apart from the edit action.
            IconButton(onClick = { onDelete(p) }) {
                Icon(
                    imageVector = Icons.Outlined.Delete,
                    contentDescription = "Eliminar ${p.name}",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
