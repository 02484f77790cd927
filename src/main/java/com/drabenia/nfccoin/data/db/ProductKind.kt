package com.drabenia.nfccoin.data.db

/**
 * Kind of product: a charge or a top-up.
 */
enum class ProductKind { CHARGE, TOPUP }
