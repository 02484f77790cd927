package com.drabenia.nfccoin.data.sync

import com.drabenia.nfccoin.crypto.Base64Compat
import com.drabenia.nfccoin.data.db.ProductDao
import com.drabenia.nfccoin.data.db.ProductEntity
import com.drabenia.nfccoin.data.db.ProductKind
import com.drabenia.nfccoin.nfc.NfcLog
import com.drabenia.nfccoin.sync.Canonical
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Aplica el catálogo remoto de productos al almacén local: verifica la firma, compara
 * versiones, y reemplaza los productos del evento.
 */
class ProductCatalogStore(
    private val dao: ProductDao,
    /** Clave pública del servidor (SPKI, Base64). Si es null, no se acepta ningún catálogo. */
    private val serverPublicKeyBase64: () -> String?,
    private val storedVersion: () -> Long,
    private val saveVersion: (Long) -> Unit,
) {

    /** Verifica y aplica si es más nuevo. true si se actualizó. */
    suspend fun apply(remote: RemoteCatalog): Boolean {
        // The signature is checked before any version logic, so an unsigned or tampered catalog
        // can never change the stored version or the products.
        if (!verify(remote)) {
            NfcLog.w("Catalogo de productos rechazado: la firma no valida")
            return false
        }
        if (remote.version < storedVersion()) return false
        // An equal version is re-applied only when a remote product's consumption type, category
        // or alcohol flag differs from its local row, or that product is missing locally.
        if (remote.version == storedVersion()) {
            // Misma versión: re-aplicar sólo si cambió el tipo de consumo, la categoría
            // o el alcohol de algún producto.
            val localRows = dao.all().associate {
                it.id to Triple(it.consumptionType, it.category, it.containsAlcohol)
            }
            // With an empty remote product list, all() returns true, so an empty catalog at the
            // same version is not applied.
            val fingerprintsSame = remote.products.all {
                localRows[it.id] == Triple(it.consumptionType, it.category, it.containsAlcohol)
            }
            if (fingerprintsSame) return false
        }
        val entities = remote.products.map {
            ProductEntity(
                id = it.id,
                name = it.name,
                priceCents = it.priceCents,
                kind = if (it.kind == "TOPUP") ProductKind.TOPUP else ProductKind.CHARGE,
                position = it.position,
                colorIndex = it.colorIndex,
                consumptionType = it.consumptionType,
                category = it.category,
                containsAlcohol = it.containsAlcohol,
            )
        }
        // The version is saved only after the rows are replaced, so a failed replace leaves the
        // old version and the catalog is applied again later.
        dao.replaceAll(entities)
        saveVersion(remote.version)
        NfcLog.i("Catalogo de productos v${remote.version}: ${remote.products.size} productos")
        return true
    }

    /**
     * Aplica el catálogo devuelto tras la subida propia, tras verificar su firma.
     */
    suspend fun applyOwnUpload(remote: RemoteCatalog) {
        // No version comparison here: a validly signed own-upload result is applied even if its
        // version is not newer.
        if (!verify(remote)) {
            NfcLog.w("Catalogo de productos rechazado: la firma no valida")
            return
        }
        val entities = remote.products.map {
            ProductEntity(
                id = it.id, name = it.name, priceCents = it.priceCents,
                kind = if (it.kind == "TOPUP") ProductKind.TOPUP else ProductKind.CHARGE,
                position = it.position,
                colorIndex = it.colorIndex,
                consumptionType = it.consumptionType,
                category = it.category,
                containsAlcohol = it.containsAlcohol,
            )
        }
        dao.replaceAll(entities)
        saveVersion(remote.version)
    }

    /**
     * Si hay productos creados offline (ids locales, negativos), devuelve todo el
     * catálogo local para subirlo; si no, una lista vacía.
     */
    suspend fun pendingUpload(): List<RemoteProduct> {
        val all = dao.all()
        // One negative id is enough to upload the whole local catalog, not just the offline
        // products.
        val pending = all.any { it.id < 0 }
        if (!pending) return emptyList()
        return all.map {
            RemoteProduct(
                id = it.id, name = it.name, priceCents = it.priceCents,
                kind = it.kind.name, position = it.position, colorIndex = it.colorIndex,
                category = it.category, containsAlcohol = it.containsAlcohol,
            )
        }
    }

    private fun verify(remote: RemoteCatalog): Boolean {
        val keyBase64 = serverPublicKeyBase64() ?: return false
        return try {
            val publicKey: PublicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64Compat.decode(keyBase64)))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            // The signed bytes cover event id, version, generation time, format and every product
            // field in list order, so any change to these fails verification.
            verifier.update(Canonical.products(
                remote.eventId, remote.version, remote.generatedAtMs,
                remote.products.map {
                    Canonical.ProductLine(
                        it.id, it.name, it.priceCents, it.kind, it.position, it.colorIndex,
                        it.consumptionType, it.category, it.containsAlcohol,
                    )
                },
                remote.format,
            ))
            verifier.verify(Base64Compat.decode(remote.signature))
        } catch (e: Exception) {
            false
        }
    }
}
