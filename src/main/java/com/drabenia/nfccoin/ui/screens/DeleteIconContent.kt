/*
 * Builds the content for a product's delete button: an outlined trash icon, 20 dp square, tinted
 * with the theme's onSurfaceVariant color.
 */
package com.drabenia.nfccoin.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drabenia.nfccoin.data.db.ProductEntity

/**
 * The product is read only for its name, which goes into the accessibility description, so each
 * row's icon names its own product.
 */
private fun deleteIconContent(
    product: ProductEntity
): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "Borrar ${product.name}",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
