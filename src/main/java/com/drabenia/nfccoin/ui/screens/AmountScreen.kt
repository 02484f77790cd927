/*
 * Renders the amount-entry step for a sale or top-up: a header with the running total and a cart
 * summary, tabs that switch between a numeric keypad and a product grid, an optional
 * payment-method picker and change calculator, and confirm/back buttons. All data comes in through
 * UiState and every user action leaves through a callback. The only local state is the selected
 * product category inside ProductGrid. AmountScreen picks which sections appear from state.screen
 * and state.paymentMethod. ProductGrid splits products into category tabs and hands each
 * ProductBlock its cart quantity, which the block draws as a badge.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.core.Money
import com.drabenia.nfccoin.data.db.PaymentMethod
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.ui.AmountTab
import com.drabenia.nfccoin.ui.Screen
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BigButton
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.ChangeCalculator
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.Numpad
import com.drabenia.nfccoin.ui.components.PaymentMethodPicker
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.drabenia.nfccoin.ui.theme.BlockColor
import com.drabenia.nfccoin.ui.theme.BlockPalette

/**
 * Pantalla de importe.
 *
 * - IMPORTE: teclado numérico.
 * - BLOQUES:
 *     · Parrilla de productos con **categorías** como pestañas horizontales.
 *     · 2 columnas si algún nombre tiene más de 6 caracteres, 3 en otro caso.
 *     · Las unidades en el carrito se muestran como contador en la esquina
 *       superior derecha del bloque.
 *
 * Mientras la pantalla está visible se invoca onRefreshCatalog cada 3 s.
 */
@Composable
fun AmountScreen(
    state: UiState,
    title: String,
    actionLabel: String,
    blocksLabel: String,
    onSelectTab: (AmountTab) -> Unit,
    onProduct: (ProductEntity) -> Unit,
    onRemoveProduct: (Long) -> Unit,
    onClearAll: () -> Unit,
    onDigit: (Int) -> Unit,
    onSeparator: () -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit,
    onEditBlocks: () -> Unit,
    onBack: () -> Unit,
    onPaymentMethod: (PaymentMethod) -> Unit = {},
    onRefreshCatalog: () -> Unit = {},
    accentColor: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier
) {
    // Refresco periódico cada 3 s mientras la pantalla está visible.
    LaunchedEffect(Unit) {
        // The first refresh fires as soon as the screen is composed, then every 3 seconds. Keying
        // the effect on Unit keeps recompositions from restarting the loop. It ends only when the
        // coroutine is cancelled on leaving composition, and delay is where that cancellation
        // takes effect.
        while (true) {
            onRefreshCatalog()
            kotlinx.coroutines.delay(3_000)
        }
    }

    // A null payment method counts as asking, because null differs from CORTESIA. This flag drives
    // both whether the picker is shown and whether confirm needs a chosen method.
    val pideMetodo = (state.screen == Screen.TOPUP_AMOUNT || state.screen == Screen.QUICK_SALE) &&
        state.paymentMethod != PaymentMethod.CORTESIA

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.fillMaxWidth())

        // The reason line appears only when both hold: the payment is a courtesy and a reason is
        // present. A courtesy without a reason shows nothing extra.
        if (state.paymentMethod == PaymentMethod.CORTESIA && state.courtesyReason != null) {
            Text(
                state.courtesyReason.uppercase(),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.secondary
            )
        }

        // Bloque superior flexible (1f): ocupa el espacio libre entre la cabecera
        // y los botones del pie, con el contenido centrado verticalmente.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp, androidx.compose.ui.Alignment.CenterVertically),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            // Resumen: total y detalle del carrito a la izquierda; a la derecha, el
            // botón de borrado total, solo si hay carrito o importe tecleado.
            val summaryText = if (state.screen == Screen.TOPUP_AMOUNT) "" else summaryLine(state)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, androidx.compose.foundation.shape.RoundedCornerShape(28.dp))
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The weight gives this column all the width the clear button does not take, so
                // the button stays pinned to the right edge and long summaries ellipsize instead
                // of pushing it away.
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                    Text(
                        "TOTAL",
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                            fontSize = 12.sp,
                            letterSpacing = 1.2.sp
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The big figure is always amountCents, whichever tab is active, so it must
                    // already include both cart and keypad contributions.
                    Text(
                        text = Money.format(state.amountCents),
                        style = MaterialTheme.typography.displayLarge.copy(fontSize = 52.sp, lineHeight = 56.sp),
                        maxLines = 1
                    )
                    Text(
                        text = summaryText,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
                // Botón de borrado total
                val showClear = !state.cart.isEmpty || state.keypadCents > 0L
                // The test uses keypadCents, not keypadText. Partly typed input that is still
                // worth zero cents, with an empty cart, keeps the button hidden.
                if (showClear) {
                    Button(
                        onClick = onClearAll,
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface)
                    ) {
                        Text(text = "BORRAR", style = MaterialTheme.typography.titleLarge)
                    }
                }
            }

            // Pestañas: solo se muestran si hay más de una visible.
            if (AmountTab.visible.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .padding(5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    // The label when has no else branch, so adding an AmountTab entry forces a
                    // label to be chosen here. The keypad label is fixed, while the blocks label
                    // comes from the caller.
                    for (tab in AmountTab.visible) {
                        val label = when (tab) {
                            AmountTab.KEYPAD -> "IMPORTE"
                            AmountTab.BLOCKS -> blocksLabel
                        }
                        // Equal weights split the pill row evenly between the visible tabs.
                        // Selection compares the raw state.amountTab, so a hidden stored tab
                        // highlights none of them.
                        TabButton(
                            label,
                            selected = state.amountTab == tab,
                            color = accentColor,
                            onClick = { onSelectTab(tab) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }

            // Mensaje de error (si aplica)
            state.error?.let { MessageBanner(it, isError = true) }

            // Una pestaña no visible cae a BLOQUES.
            val activeTab = state.amountTab.takeIf { it in AmountTab.visible } ?: AmountTab.BLOCKS
            // activeTab, not state.amountTab, decides the content. If the stored tab is not in
            // AmountTab.visible, the product grid is rendered even though the state still names
            // the other tab.
            when (activeTab) {
                AmountTab.KEYPAD -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                    ) {
                        Numpad(
                            onDigit = onDigit,
                            onDelete = onDelete,
                            onClear = onClear,
                            onSeparator = onSeparator
                        )
                    }
                }
                AmountTab.BLOCKS -> {
                    // associate builds productId to quantity. If two cart lines shared a
                    // productId, only the later line's quantity would be kept. With no active
                    // profile, canEditProducts is false and the edit button is hidden.
                    ProductGrid(
                        products = state.blocksForScreen,
                        inCartByProductId = state.cart.lines.associate { it.productId to it.quantity },
                        onProduct = onProduct,
                        onRemoveProduct = onRemoveProduct,
                        onEditBlocks = onEditBlocks,
                        canEditProducts = state.activeProfile?.canEditProducts == true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        // Método de pago (TOPUP_AMOUNT y QUICK_SALE fuera de cortesía)
        if (pideMetodo) {
            // On QUICK_SALE the picker gets no title. On TOPUP_AMOUNT it asks how the top-up is
            // paid.
            PaymentMethodPicker(
                method = state.paymentMethod,
                onSelect = onPaymentMethod,
                modifier = Modifier.padding(top = 10.dp),
                title = if (state.screen == Screen.QUICK_SALE) null else "¿Cómo recarga?"
            )
        }

        // Calculadora de cambio (QUICK_SALE en efectivo con importe > 0)
        if (state.screen == Screen.QUICK_SALE && state.paymentMethod == PaymentMethod.CASH && state.amountCents > 0) {
            // The calculator receives the same amountCents shown in the header. It appears only
            // for cash quick sales with a positive total, so it is never given a zero total.
            ChangeCalculator(totalCents = state.amountCents, modifier = Modifier.padding(top = 8.dp))
        }

        // Botones al pie: confirmar y volver.
        BottomActions() {
            // Confirm needs a positive amount, plus a chosen method whenever pideMetodo holds.
            // Example: QUICK_SALE, 500 cents, method null gives pideMetodo true and no method, so
            // the button is disabled. Once CASH is picked it becomes enabled.
            BigButton(
                text = actionLabel,
                onClick = onConfirm,
                enabled = state.amountCents > 0 && (!pideMetodo || state.paymentMethod != null),
                containerColor = accentColor,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
            // Back is always enabled, regardless of amount or cart contents.
            SecondaryButton(text = "VOLVER", onClick = onBack)
        }
    }
}

/** Resumen cabecera: muestra carrito + nota de teclado. */
private fun summaryLine(state: UiState): String {
    // Collects up to two parts in a fixed order: the cart description first, then the typed keypad
    // text. Each part is skipped when it is empty.
    val parts = buildList {
        val cartSummary = state.cart.describe()
        if (cartSummary.isNotEmpty()) add(cartSummary)
        if (state.keypadText.isNotEmpty()) add("${state.keypadText} € tecleado")
    }
    // Example: cart description "X" and keypadText "3" give "X  +  3 € tecleado". With only the
    // keypad part, the result is "3 € tecleado". With neither part, the result is the empty
    // string.
    return when {
        parts.isEmpty() -> ""
        parts.size == 1 -> parts[0]
        else -> parts.joinToString("  +  ")
    }
}

/**
 * Pill tab used for the keypad/blocks switch, fixed at 48dp high. The selected tab inverts to
 * onSurface/surface. Unselected tabs are transparent so the surrounding surfaceVariant row shows
 * through.
 */
@Composable
private fun TabButton(
    text: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val selectedBg = MaterialTheme.colorScheme.onSurface
    val selectedFg = MaterialTheme.colorScheme.surface
    val unselectedBg = Color.Transparent
    val unselectedFg = MaterialTheme.colorScheme.onSurfaceVariant

    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) selectedBg else unselectedBg,
            contentColor = if (selected) selectedFg else unselectedFg
        )
    ) {
        Text(text, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Pestaña de categoría en forma de píldora; colores invertidos cuando está
 * seleccionada.
 */
@Composable
private fun CategoryTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val selectedBg = MaterialTheme.colorScheme.onSurface
    val selectedFg = MaterialTheme.colorScheme.surface
    val unselectedBg = MaterialTheme.colorScheme.surfaceVariant
    val unselectedFg = MaterialTheme.colorScheme.onSurfaceVariant

    // Unlike TabButton, the unselected pill uses surfaceVariant rather than transparent, because
    // the category row has no background of its own. The 40dp height and horizontal-only padding
    // keep pills compact in the scrolling row.
    Button(
        onClick = onClick,
        modifier = Modifier.height(40.dp),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) selectedBg else unselectedBg,
            contentColor = if (selected) selectedFg else unselectedFg
        ),
        contentPadding = PaddingValues(horizontal = 16.dp)
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1
        )
    }
}

/**
 * Parrilla de productos con pestañas de categoría por encima; los productos sin
 * categoría van a "Otros".
 */
@Composable
private fun ProductGrid(
    products: List<ProductEntity>,
    inCartByProductId: Map<Long, Int>,
    onProduct: (ProductEntity) -> Unit,
    onRemoveProduct: (Long) -> Unit,
    onEditBlocks: () -> Unit,
    canEditProducts: Boolean,
    modifier: Modifier = Modifier
) {
    // The edit button below sits outside the empty/non-empty branch, so editors can reach it even
    // when no products exist.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
        // An empty product list shows only the help text, with no category tabs and no grid.
        if (products.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
            ) {
                Text(
                    "No hay productos configurados.",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Text(
                    "El organizador los repone desde EDITAR IMPORTES.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // --- CATEGORÍAS ---
            // Pestañas horizontales de categorías encima de la parrilla. Las
            // categorías se derivan de los productos presentes.
            val allCategories = products.mapNotNull { p -> p.category?.takeIf { it.isNotBlank() } }.distinct()
            // Null and blank categories both map to "Otros", the same rule that excludes them from
            // allCategories. Every product therefore lands in exactly one entry of
            // effectiveCategories.
            val categoryOf: (String?) -> String = { c -> c?.takeIf { it.isNotBlank() } ?: "Otros" }
            // Example: categories Bebidas, null, Comida, Bebidas yield [Bebidas, Comida, Otros]. A
            // real category named "Otros" is not added twice; its products share that tab with
            // uncategorized ones. When no product has a category, the list stays empty.
            val effectiveCategories: List<String> = if (allCategories.isEmpty()) {
                emptyList()
            } else {
                buildList {
                    addAll(allCategories)
                    if (products.any { it.category.isNullOrBlank() } && !contains("Otros")) add("Otros")
                }
            }

            // rememberSaveable keeps the choice across recreation. Null means nothing chosen yet,
            // which resolves to the first category.
            var selectedCat by rememberSaveable { mutableStateOf<String?>(null) }
            // If a catalog refresh removes the saved category, the first category is shown without
            // clearing selectedCat. If the category returns later, it becomes selected again.
            // currentCat is null only when effectiveCategories is empty.
            val catIsValid = selectedCat == null || selectedCat in effectiveCategories
            val currentCat = if (catIsValid) selectedCat ?: effectiveCategories.firstOrNull() else effectiveCategories.firstOrNull()

            // Tabs de categorías (si hay 2+ categorías distintas)
            if (effectiveCategories.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    for (cat in effectiveCategories) {
                        // The tab label adds the summed cart quantities of that category's
                        // products. Example: two units of one drink and one of another give
                        // "Bebidas · 3". Categories with nothing in the cart show the bare name.
                        val productsInCat = products.filter { categoryOf(it.category) == cat }
                        val inThisCat = productsInCat.sumOf { inCartByProductId[it.id] ?: 0 }
                        val catLabel = if (inThisCat > 0) "$cat · $inThisCat" else cat
                        CategoryTab(
                            text = catLabel,
                            selected = cat == currentCat,
                            onClick = { selectedCat = cat }
                        )
                    }
                }
            }

            // Productos filtrados por la categoría seleccionada
            val filteredProducts = if (effectiveCategories.isNotEmpty() && currentCat != null) {
                products.filter { categoryOf(it.category) == currentCat }
            } else products

            // Si algún nombre es largo (7+ caracteres), 2 columnas; si todos son
            // cortos, 3 columnas. La decisión se toma sobre la lista completa, no
            // sobre la filtrada.
            val columnCount = if (products.any { it.name.length > 6 }) 2 else 3

            // La clave por id mantiene la identidad de cada bloque.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Lazy grid keys must be unique, so two products with the same id in one category
                // would make the grid fail. Keying by id keeps each tile's state tied to its
                // product when the list changes.
                items(filteredProducts, key = { it.id }) { p ->
                    ProductBlock(
                        product = p,
                        count = inCartByProductId[p.id] ?: 0,
                        onClick = { onProduct(p) },
                        onLongClick = { onRemoveProduct(p.id) }
                    )
                }
            }
        }

        // Botón de edición al final, solo para perfiles con permiso.
        if (canEditProducts) {
            // The pencil button is centred under the grid and calls onEditBlocks. It is the only
            // entry point to editing on this screen.
            TextButton(
                onClick = onEditBlocks,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                modifier = Modifier.align(androidx.compose.ui.Alignment.CenterHorizontally)
            ) {
                Text("✏", style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
}

/**
 * Bloque de producto en la parrilla, con contador de unidades en la esquina
 * superior derecha si está en el carrito.
 * Pulsación → onClick; pulsación larga → onLongClick.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun ProductBlock(
    product: ProductEntity,
    count: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Zero or negative counts draw no badge.
    val hasBadge = count > 0
    // Fondo neutro; el color del bloque se indica con un punto encima del nombre
    // (ninguno para el color 0).
    val blockColor = BlockPalette.fromId(product.colorIndex)
    // Colour ids equal to BlockColor.DEFAULT_ID draw no dot. Every other id contributes its
    // container colour as a small circle above the name.
    val swatchColor = if (blockColor.id == BlockColor.DEFAULT_ID) null else blockColor.container()
    val blockContainer = MaterialTheme.colorScheme.surface
    val blockContentColor = MaterialTheme.colorScheme.onSurface

    // The Box lets the badge overlay the card. The card takes TopStart, and the badge aligns
    // itself to TopEnd.
    Box(contentAlignment = Alignment.TopStart) {
        // A tap calls onClick and a long press calls onLongClick. In this screen those add the
        // product and remove it by id. The card is at least 60dp high.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .fillMaxHeight()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = blockContainer, contentColor = blockContentColor)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (swatchColor != null) {
                    // Punto de color encima del nombre.
                    Box(
                        modifier = Modifier
                            .padding(bottom = 6.dp)
                            .size(10.dp)
                            .background(color = swatchColor, shape = androidx.compose.foundation.shape.CircleShape)
                    )
                }
                // Names are uppercased for display and cut to two lines with an ellipsis. The
                // column-count rule in ProductGrid still measures the original name.
                Text(
                    text = product.name.uppercase(),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The price subtitle is dropped when the digits in the name already match the
                // formatted price.
                if (!nameSaysPrice(product)) {
                    Text(
                        text = Money.format(product.priceCents),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        if (hasBadge) {
            // Contador en la esquina superior derecha, desplazado hacia fuera
            // (+6dp en X, -6dp en Y).
            val bubbleBg = MaterialTheme.colorScheme.onSurface
            val bubbleText = MaterialTheme.colorScheme.surface
            // The offset pushes the 28dp circle partly outside the card's corner, overlapping the
            // 8dp grid gap. Clipping before the background keeps it round.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 6.dp, y = (-6).dp)
                    .size(28.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(bubbleBg),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = count.toString(),
                    color = bubbleText,
                    fontSize = 16.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            }
        }
    }
}

/** Heurística para evitar el subtítulo repetido si el nombre ya dice el precio. */
private fun nameSaysPrice(p: ProductEntity): Boolean {
    // Returns false at once for names with no digits. Otherwise it compares the name's digits with
    // only the digits of Money.format, ignoring separators and symbols.
    val digits = p.name.filter { it.isDigit() }
    if (digits.isEmpty()) return false
    val priceStr = Money.format(p.priceCents).filter { it.isDigit() }
    // The "00" form covers whole-unit prices written without decimals. Example: if the price
    // formats to the digits 500, a name containing "5" or "500" hides the subtitle, while a name
    // with "50" does not.
    return digits == priceStr || digits + "00" == priceStr
}
