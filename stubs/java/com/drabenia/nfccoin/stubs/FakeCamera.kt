/*
 * Stand-in for the device camera (CameraX) under Robolectric, which has no camera; CameraX's own
 * testing artifact is not served. The app compiles and runs against the real CameraX: these
 * Robolectric shadows, named in src/test/resources/robolectric.properties, take the camera's
 * place only in test runs. ProcessCameraProvider.getInstance answers at once with the process's
 * provider; bindToLifecycle and unbindAll keep the bound use cases instead of opening a camera;
 * ImageAnalysis.setAnalyzer runs as it does and also remembers the analyzer and its executor.
 * FakeCamera.show(picture) is the camera seeing a picture: each ImageAnalysis bound to a started
 * owner gets one YUV_420_888 frame of it, on its analyzer's executor, as CameraX delivers frames.
 */
package com.drabenia.nfccoin.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object FakeCamera {
    internal val bound = CopyOnWriteArrayList<Pair<LifecycleOwner, UseCase>>()

    /**
     * The camera sees [picture]: one frame of it to each analyzer bound to a started owner. The
     * frames are returned; each tells when the analyzer has closed it.
     */
    fun show(picture: Bitmap, rotationDegrees: Int = 0): List<CameraFrame> {
        val frames = mutableListOf<CameraFrame>()
        for ((owner, useCase) in bound) {
            if (useCase !is ImageAnalysis) continue
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
            val shadow = Shadow.extract<ShadowImageAnalysis>(useCase)
            val analyzer = shadow.analyzer ?: continue
            val frame = CameraFrame(picture, rotationDegrees).also { frames += it }
            shadow.executor!!.execute { analyzer.analyze(frame) }
        }
        return frames
    }
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(
        ProcessCameraProvider::class.java.getDeclaredField("sAppInstance").apply { isAccessible = true }
            .get(null) as ProcessCameraProvider,
    )
}

@Implements(ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    @Implementation
    fun unbindAll() = FakeCamera.bound.clear()

    /** Binds without a camera; the [Camera] handle is not made (null). */
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        useCases.forEach { FakeCamera.bound += owner to it }
        return null
    }
}

@Implements(ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @RealObject
    lateinit var real: ImageAnalysis
    var analyzer: ImageAnalysis.Analyzer? = null
    var executor: Executor? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
        reflector(ImageAnalysisReflector::class.java, real).setAnalyzer(executor, analyzer)
    }

    @ForType(ImageAnalysis::class)
    interface ImageAnalysisReflector {
        @Direct
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer)
    }
}

/** A YUV_420_888 camera frame of a picture: its luminance in plane Y, grey chroma in U and V. */
class CameraFrame(picture: Bitmap, rotationDegrees: Int) : ImageProxy {
    private val image = FrameImage(picture)
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotationDegrees, Matrix(), 0)
    private var crop = Rect(0, 0, image.width, image.height)
    @Volatile
    var closed = false

    override fun close() { closed = true }
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = image.format
    override fun getHeight() = image.height
    override fun getWidth() = image.width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = image.planes.map { plane ->
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = plane.rowStride
            override fun getPixelStride() = plane.pixelStride
            override fun getBuffer() = plane.buffer
        }
    }.toTypedArray()
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image = image
}

private class FrameImage(picture: Bitmap) : Image() {
    private val w = picture.width and 1.inv()
    private val h = picture.height and 1.inv()
    private val planes: Array<Plane> = arrayOf(
        plane(w, ByteArray(w * h) { i -> luma(picture.getPixel(i % w, i / w)) }),
        plane(w / 2, ByteArray(w * h / 4) { 128.toByte() }),
        plane(w / 2, ByteArray(w * h / 4) { 128.toByte() }),
    )

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}

    private fun luma(c: Int) = ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000).toByte()

    private fun plane(stride: Int, bytes: ByteArray) = object : Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }
}
