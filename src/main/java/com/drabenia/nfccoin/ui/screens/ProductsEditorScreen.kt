/*
 * Shows the bar products as a list that can be reordered, or, while a draft is open, a form for
 * one product in the list's place. ProductsEditorScreen keeps a local copy of the list that drag
 * gestures rearrange. ProductDragState tracks the drag and sends scroll requests through its
 * channel, and the screen hands the ids in their new order to onReorder. ProductDraftForm never
 * edits the draft in place: each change goes out as a copied draft through onChange, and the form
 * shows only what comes back in state.productDraft.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.ui.ProductDraft
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.drabenia.nfccoin.ui.theme.BlockPalette

/**
 * Editor de los productos de barra: la lista en su orden, con editar y borrar por fila y el orden
 * cambiado arrastrando (mantén pulsado). Alta y edición pasan por un borrador que ocupa el sitio de la lista.
 */
@Composable
fun ProductsEditorScreen(
    state: UiState,
    onAdd: () -> Unit,
    onEdit: (ProductEntity) -> Unit,
    onDelete: (ProductEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDraftChange: (ProductDraft) -> Unit,
    onSaveDraft: () -> Unit,
    onDismissDraft: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rows move locally while dragging; the new order is handed on when the finger lifts.
    var items by remember(state.chargeProducts) { mutableStateOf(state.chargeProducts) }
    val listState = rememberLazyListState()
    // The drag state is keyed on the list state, so it is rebuilt only if the list state object
    // changes.
    val dragState = remember(listState) { ProductDragState(listState) }
    // The pointerInput block is keyed only on dragState and keeps running across recompositions.
    // Reading through this updated state makes onDragEnd call the current onReorder, not the one
    // captured when the gesture detector started.
    val reorder by rememberUpdatedState(onReorder)
    // Runs, in this effect's coroutine, each scroll action that arrives on the channel, giving it
    // the list state. The loop ends when the effect leaves composition or the channel closes.
    LaunchedEffect(dragState) { for (scroll in dragState.scrollChannel) scroll(listState) }
    // The row content is rebuilt whenever the local order or a callback changes, so rows always
    // index into the current items.
    val row = remember(items, dragState, onEdit, onDelete) { ProductItemContent(items, dragState, onEdit, onDelete) }

    val draft = state.productDraft
    Column(modifier = modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // No draft gives the list title. A draft marked isEditing gives EDITAR PRODUCTO, and any
        // other draft is a new product.
        val title = when {
            draft == null -> "EDITAR IMPORTES"
            draft.isEditing -> "EDITAR PRODUCTO"
            else -> "NUEVO PRODUCTO"
        }
        Text(title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp))
        if (draft != null) {
            // The draft takes the list's place until it is saved or dropped.
            ProductDraftForm(draft, onDraftChange, Modifier.weight(1f))
            BottomActions {
                BigButton("GUARDAR", onSaveDraft)
                SecondaryButton("CANCELAR", onDismissDraft)
            }
            // Returning here skips the rest of the column, so the list, the info banner and the
            // AÑADIR and VOLVER buttons are not drawn while a draft is open.
            return@Column
        }
        // The empty message takes the weighted space, which keeps the bottom actions at the bottom
        // of the screen.
        if (items.isEmpty()) {
            Text("No hay productos.", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f).padding(vertical = 30.dp))
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .pointerInput(dragState) {
                        // A long press starts the drag at the touch point. Each move consumes the
                        // change and passes the vertical delta on. When dragState reports a swap,
                        // the item moves from one index to the other. Example: [A,B,C] with from 0
                        // and to 1 becomes [B,A,C]. Only onDragEnd calls reorder, with every id in
                        // the new order. onDragCancel only resets the drag state.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { dragState.start(it) },
                            onDrag = { change, amount ->
                                change.consume()
                                dragState.drag(amount.y) { from, to ->
                                    items = items.toMutableList().apply { add(to, removeAt(from)) }
                                }
                            },
                            onDragEnd = { dragState.cancel(); reorder(items.map { it.id }) },
                            onDragCancel = { dragState.cancel() },
                        )
                    },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by product id so they keep their identity as they move.
                // LazyColumn requires these keys to be unique.
                itemsIndexed(items, key = { _, p -> p.id }) { index, _ -> row(this, index) }
            }
        }
        // Publishing's outcome: published, or kept on this terminal only.
        state.info?.let { MessageBanner(it, modifier = Modifier.padding(top = 8.dp)) }
        // These actions show only in list mode, because the draft branch returns before this
        // point.
        BottomActions {
            BigButton("AÑADIR PRODUCTO", onAdd)
            SecondaryButton("VOLVER", onBack)
        }
    }
}

/** The draft of a new or edited product: name, price and colour. */
@Composable
private fun ProductDraftForm(
    draft: ProductDraft,
    onChange: (ProductDraft) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The form keeps no text state of its own. A field shows a new value only after the caller
    // stores the copied draft and passes it back.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = draft.name,
            onValueChange = { onChange(draft.copy(name = it)) },
            label = { Text("Nombre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The price stays text. The decimal keyboard is only a hint, so any text can arrive and
        // nothing is parsed here.
        OutlinedTextField(
            value = draft.priceText,
            onValueChange = { onChange(draft.copy(priceText = it)) },
            label = { Text("Precio") },
            suffix = { Text("€") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        // The palette's colours in rows of five; the chosen one has a thick border.
        BlockPalette.colors.chunked(5).forEach { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The palette is split into rows of five. Example: 12 colours give rows of 5, 5
                // and 2.
                line.forEach { color ->
                    val chosen = color.id == draft.colorIndex
                    // A colour counts as chosen when its id equals draft.colorIndex, and a tap
                    // copies that id into the draft.
                    Box(
                        Modifier
                            .size(40.dp)
                            .background(color.container(), CircleShape)
                            .border(if (chosen) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                            .semantics { contentDescription = "Color ${color.label}" }
                            .clickable { onChange(draft.copy(colorIndex = color.id)) },
                    )
                }
            }
        }
        // The draft's own error, if any, shows under the palette as an error banner.
        draft.error?.let { MessageBanner(it, isError = true) }
    }
}
