/*
 * Saves a product draft. It updates the existing product when one is given, and otherwise adds a
 * new one of the given kind. On success the draft is closed and the catalog pushed. Any exception
 * keeps the draft open, with the exception message or a fallback as its error.
 */
package com.drabenia.nfccoin.ui

import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.ProductKind

class SaveDraftAction(
    private val existing: ProductEntity?,
    private val viewModel: MainViewModel,
    private val draft: ProductDraft,
    private val priceCents: Long?,
    private val kind: ProductKind,
) {
    suspend operator fun invoke() {
        // A null priceCents makes the !! below throw inside this try, so it ends in the catch
        // branch.
        try {
            if (existing != null) {
                viewModel.productRepository.update(
                    product = existing,
                    name = draft.name,
                    priceCents = priceCents!!,
                    colorIndex = draft.colorIndex,
                )
            } else {
                viewModel.productRepository.add(draft.name, priceCents!!, kind, draft.colorIndex)
            }
            viewModel._state.value = viewModel._state.value.copy(productDraft = null)
            viewModel.pushCatalog()
        } catch (e: Exception) {
            viewModel._state.value =
                viewModel._state.value.copy(
                    productDraft =
                        draft.copy(
                            error = e.message ?: "No se pudo guardar",
                        ),
                )
        }
    }
}
