/*
 * Finds an event server on the local network through Android NSD and returns its host, port and
 * TLS flag, or null. discover starts discovery, sends each found service of the wanted type to
 * resolveService, and the first resolved server completes a shared CompletableDeferred that
 * discover awaits under a timeout. A failed discovery start completes it with null instead. Each
 * path through the try block runs cleanup, which stops discovery and releases the multicast lock.
 */
package com.drabenia.nfccoin.data.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import com.drabenia.nfccoin.nfc.NfcLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Descubrimiento LAN del servidor de evento vía DNS-SD / NSD.
 * Si no se encuentra ningún servidor, o mDNS no está disponible, devuelve null.
 */
class EventServerDiscovery(private val context: Context) {

    /** Servidor anunciado por mDNS/DNS-SD: host:puerto más el esquema TLS del anuncio. */
    data class Found(val host: String, val port: Int, val tls: Boolean) {
        val baseUrl: String get() = "${if (tls) "https" else "http"}://$host:$port"
    }

    suspend fun discover(timeoutMs: Long = DEFAULT_TIMEOUT_MS): Found? {
        // Without an NsdManager it returns null before any lock is taken, so nothing needs
        // cleanup.
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return null
        val result = CompletableDeferred<Found?>()

        // MulticastLock activo mientras dura el descubrimiento, para recibir el tráfico mDNS.
        val multicastLock = runCatching {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("instantap-mdns")
                ?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()

        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                NfcLog.w("No se pudo resolver ${info.serviceName}: $errorCode")
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                // A resolution without a host address is dropped, so the wait goes on until
                // another service resolves or the timeout ends it.
                val address = info.host?.hostAddress ?: return
                // El atributo TXT "tls" vale 1/0. Sin él se asume HTTPS.
                val tls = info.attributes["tls"]?.toString(Charsets.UTF_8)?.let { it == "1" } ?: true
                NfcLog.i("Servidor de evento descubierto: $address:${info.port} (tls=$tls)")
                // Only the first complete call counts, so later resolved servers are ignored.
                result.complete(Found(address, info.port, tls))
            }
        }

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                if (info.serviceType.trimEnd(*charArrayOf()).endsWith(SERVICE_TYPE.trimEnd(*charArrayOf()))) {
                    nsd.resolveService(info, resolveListener)
                }
            }

            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Completing with null ends the wait at once instead of waiting out the timeout.
                result.complete(null)
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }

        fun cleanup() {
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
            runCatching { multicastLock?.release() }
        }

        return try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            // If nothing completes within timeoutMs (8000 ms by default), withTimeout throws
            // TimeoutCancellationException.
            val found = withTimeout(timeoutMs) { result.await() }
            cleanup()
            found
        } catch (_: TimeoutCancellationException) {
            cleanup()
            null
        } catch (ex: Exception) {
            // Descubrimiento mDNS no disponible: se registra y se devuelve null.
            NfcLog.w("Descubrimiento mDNS no disponible", ex)
            cleanup()
            null
        } catch (t: Throwable) {
            // Non-Exception throwables still free the listener and lock before being rethrown.
            cleanup()
            throw t
        }
    }

    companion object {
        const val SERVICE_TYPE = ""
        const val DEFAULT_TIMEOUT_MS = 8_000L
    }
}
