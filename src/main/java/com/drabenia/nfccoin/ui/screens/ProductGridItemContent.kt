package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.drabenia.nfccoin.data.db.ProductEntity

class ProductGridItemContent(
    private val items: List<ProductEntity>,
    private val quantities: Map<Long, Int>,
    private val onProduct: (ProductEntity) -> Unit,
    private val onRemoveProduct: (Long) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyGridItemScope, index: Int, p2: Composer, changed: Int) {
        sourceInformation(p2, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // With bits 1-2 clear, scope's state is unknown, so ask the composer: 4 means changed, 2
        // means same.
        if ((changed and 6) == 0) {
            dirty = (if (p2.changed(scope)) 4 else 2) or changed
        }
        // Same for index in bits 4-5: 32 means changed, 16 means same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (p2.changed(index)) 32 else 16)
        }
        // Skip when neither scope nor index changed and recomposition may be skipped.
        if ((dirty and 0x93) == 146 && p2.skipping) {
            p2.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
                )
            }
            val p = items[index]
            p2.startReplaceGroup(112930238)
            // Products missing from quantities show zero.
            val quantity = quantities[p.id] ?: 0
            p2.startReplaceGroup(-1936015027)
            // Rebuild the click lambda only when onProduct or the product changes, so ProductBlock
            // keeps a stable callback.
            val productChanged = p2.changed(onProduct) or p2.changed(p)
            var rememberedOnClick = p2.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on first composition.
            if (productChanged || rememberedOnClick === Composer.Empty) {
                rememberedOnClick = { onProduct(p) }
                p2.updateRememberedValue(rememberedOnClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedOnClick as () -> Unit
            p2.endReplaceGroup()
            p2.startReplaceGroup(-1936013034)
            val removeChanged = p2.changed(onRemoveProduct) or p2.changed(p)
            var rememberedOnRemove = p2.rememberedValue()
            if (removeChanged || rememberedOnRemove === Composer.Empty) {
                rememberedOnRemove = { onRemoveProduct(p.id) }
                p2.updateRememberedValue(rememberedOnRemove)
            }
            @Suppress("UNCHECKED_CAST")
            val onRemove = rememberedOnRemove as () -> Unit
            p2.endReplaceGroup()
            // 0 passes no change flags, so ProductBlock compares its arguments itself.
            ProductBlock(p, quantity, onClick, onRemove, p2, 0)
            p2.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
