/*
 * Stand-in for ML Kit's barcode scanner under Robolectric: ML Kit's own needs its native library,
 * built only for Android's ABIs, and the registrars of a merged manifest. The app compiles and
 * runs against the real ML Kit: the Robolectric shadow of BarcodeScanning.getClient, named in
 * src/test/resources/robolectric.properties, hands out a ZxingBarcodeScanner only in test runs.
 * It reads the QR codes in the luminance (plane Y) of a YUV_420_888 InputImage with ZXing
 * (com.google.zxing:core) and answers as ML Kit does: a Task of Barcodes (format, raw value),
 * whose listeners run on the main thread. Other inputs are not read (the app passes none).
 * InputImage itself is ML Kit's; only its usage log (private zzc in vision-common 17.3.0), which
 * needs the MlKitContext and telemetry that its init provider sets up on a device, does nothing.
 */
package com.drabenia.nfccoin.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BarcodeScanning::class, isInAndroidSdk = false)
class ShadowBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(): BarcodeScanner = ZxingBarcodeScanner()
    }
}

@Implements(InputImage::class, isInAndroidSdk = false)
class ShadowInputImage {
    companion object {
        @JvmStatic
        @Implementation
        fun zzc(format: Int, source: Int, startMs: Long, height: Int, width: Int, size: Int, rotation: Int) {}
    }
}

class ZxingBarcodeScanner : BarcodeScanner {
    override fun process(image: InputImage): Task<List<Barcode>> {
        val media = image.mediaImage
            ?: return Tasks.forException(UnsupportedOperationException("only media images are read"))
        val y = media.planes[0]
        val bytes = ByteArray(y.buffer.remaining()).also { y.buffer.duplicate().get(it) }
        val source = PlanarYUVLuminanceSource(bytes, y.rowStride, media.height, 0, 0, media.width, media.height, false)
        val codes = try {
            listOf(Barcode(QrSource(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))))))
        } catch (e: NotFoundException) {
            emptyList()
        }
        return Tasks.forResult(codes)
    }

    override fun process(image: MlImage): Task<List<Barcode>> = unread()
    override fun process(bitmap: Bitmap, rotationDegrees: Int): Task<List<Barcode>> = unread()
    override fun process(image: Image, rotationDegrees: Int): Task<List<Barcode>> = unread()
    override fun process(image: Image, rotationDegrees: Int, matrix: Matrix): Task<List<Barcode>> = unread()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int): Task<List<Barcode>> = unread()
    override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() {}

    private fun unread(): Task<List<Barcode>> = Tasks.forException(UnsupportedOperationException("not read by the stand-in"))
}

/** What ML Kit tells of a QR code, from ZXing's [result]. */
private class QrSource(private val result: Result) : BarcodeSource {
    override fun getFormat() = Barcode.FORMAT_QR_CODE
    override fun getValueType() = Barcode.TYPE_TEXT
    override fun getBoundingBox(): Rect? = null
    override fun getCalendarEvent() = null
    override fun getContactInfo() = null
    override fun getDriverLicense() = null
    override fun getEmail() = null
    override fun getGeoPoint() = null
    override fun getPhone() = null
    override fun getSms() = null
    override fun getUrl() = null
    override fun getWifi() = null
    override fun getDisplayValue(): String = result.text
    override fun getRawValue(): String = result.text
    override fun getRawBytes(): ByteArray? = result.rawBytes
    override fun getCornerPoints(): Array<Point>? = null
}
