/*
 * Stand-in for the device camera behind cameraview's CameraView: a Robolectric shadow that opens no
 * camera and no GL preview. It hands the listeners the picture, video and preview frames the host
 * names in pictureFile, videoFile and frameFile, when the fragment asks for them.
 */
package com.otaliastudios.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Control
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.engine.offset.Angles
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.otaliastudios.cameraview.size.Size
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers

@Implements(CameraView::class)
class ShadowCameraView : ShadowViewGroup() {

    @RealObject
    private lateinit var real: CameraView

    private val listeners = CopyOnWriteArrayList<CameraListener>()
    private val processors = CopyOnWriteArrayList<FrameProcessor>()
    private val controls = HashMap<Class<*>, Control>()
    private var opened = false
    private var video: VideoResult.Stub? = null
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    fun __constructor__(context: Context) = init()

    @Implementation
    fun __constructor__(context: Context, attrs: AttributeSet?) = init()

    /** As in the layout editor: the view measures and holds children, with no engine or preview. */
    private fun init() {
        ReflectionHelpers.setField(real, "mInEditor", true)
        instances.add(this)
    }

    /** The real setLifecycleOwner has the owner call open() on resume and close() on pause. */
    @Implementation
    fun open() {
        // In this stub, open only marks the view opened and posts onCameraOpened on the main
        // looper. The options it reports list back and front facing alone, where the library
        // starts the camera engine and reports the device's own options.
        if (opened) return
        opened = true
        val options = object : CameraOptions() {
            init {
                supportedFacing = hashSetOf(Facing.BACK, Facing.FRONT)
            }
        }
        main.post { listeners.forEach { it.onCameraOpened(options) } }
    }

    /**
     * In this stub, closing only clears the flag and calls no listener. The library's close stops
     * the engine, and listeners then get onCameraClosed.
     */
    @Implementation fun close() { opened = false }
    @Implementation fun isOpened(): Boolean = opened

    /**
     * These setters only store the value under its class, and only Facing is ever read back, by
     * getFacing. The library hands these settings to the camera engine.
     */
    @Implementation fun setAudio(value: Audio) = keep(value)
    @Implementation fun setEngine(value: Engine) = keep(value)
    @Implementation fun setFacing(value: Facing) = keep(value)
    @Implementation fun setHdr(value: Hdr) = keep(value)
    @Implementation fun setMode(value: Mode) = keep(value)
    @Implementation fun setPreview(value: Preview) = keep(value)
    @Implementation fun setUseDeviceOrientation(value: Boolean) = ReflectionHelpers.setField(real, "mUseDeviceOrientation", value)
    @Implementation fun getFacing(): Facing = controls[Facing::class.java] as Facing? ?: Facing.BACK

    private fun keep(control: Control) {
        controls[control.javaClass] = control
    }

    /**
     * In this stub, mapGesture only reports whether the action suits the gesture and keeps no
     * mapping, so touches never trigger an action. The library also stores the mapping and turns
     * on detection for that gesture.
     */
    @Implementation
    fun mapGesture(gesture: Gesture, action: GestureAction): Boolean = gesture.isAssignableTo(action)

    @Implementation fun addCameraListener(listener: CameraListener) { listeners.add(listener) }
    @Implementation fun removeCameraListener(listener: CameraListener) { listeners.remove(listener) }
    @Implementation fun addFrameProcessor(processor: FrameProcessor) { processors.add(processor) }

    @Implementation
    fun takePictureSnapshot() {
        val file = checkNotNull(pictureFile) { "ShadowCameraView.pictureFile is not set" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val result = PictureResult(PictureResult.Stub().apply {
            isSnapshot = true
            size = Size(bounds.outWidth, bounds.outHeight)
            facing = getFacing()
            data = file.readBytes()
            format = PictureFormat.JPEG
        })
        main.post { listeners.forEach { it.onPictureTaken(result) } }
    }

    @Implementation fun takeVideo(file: File) = startVideo(file, false)
    @Implementation fun takeVideoSnapshot(file: File) = startVideo(file, true)

    @Implementation fun isTakingVideo(): Boolean = video != null

    /** Records the host's video into file; it ends on stopVideo(). */
    private fun startVideo(file: File, snapshot: Boolean) {
        checkNotNull(videoFile) { "ShadowCameraView.videoFile is not set" }.copyTo(file, overwrite = true)
        val stub = VideoResult.Stub().apply {
            isSnapshot = snapshot
            this.file = file
            facing = getFacing()
            endReason = VideoResult.REASON_USER
        }
        video = stub
        main.post { listeners.forEach { it.onVideoRecordingStart() } }
    }

    @Implementation
    fun stopVideo() {
        val stub = video ?: return
        video = null
        val result = VideoResult(stub)
        main.post {
            listeners.forEach { it.onVideoRecordingEnd() }
            listeners.forEach { it.onVideoTaken(result) }
        }
    }

    private fun deliverFrames(count: Int, bitmap: Bitmap) {
        val width = bitmap.width and 1.inv()
        val height = bitmap.height and 1.inv()
        val nv21 = nv21(bitmap, width, height)
        val manager = ByteBufferFrameManager(1, null)
        manager.setUp(ImageFormat.NV21, Size(width, height), Angles())
        repeat(count) { i ->
            // The pool holds one frame, given back by release() before the next one.
            val frame = manager.getFrame(nv21.copyOf(), System.currentTimeMillis() + i)!!
            processors.forEach { it.process(frame) }
            frame.release()
        }
    }

    companion object {
        /** The picture the next takePictureSnapshot() delivers (JPEG or PNG). */
        var pictureFile: File? = null

        /** The video copied to the file a takeVideo()/takeVideoSnapshot() names. */
        var videoFile: File? = null

        /** The picture the preview frames show. */
        var frameFile: File? = null

        private val instances = CopyOnWriteArrayList<ShadowCameraView>()

        /** Sends count NV21 frames of frameFile's picture to the frame processors of every camera on screen. */
        @JvmStatic
        fun deliverFrames(count: Int) {
            val bitmap = BitmapFactory.decodeFile(checkNotNull(frameFile) { "ShadowCameraView.frameFile is not set" }.path)
            instances.filter { it.real.isAttachedToWindow }.forEach { it.deliverFrames(count, bitmap) }
        }

        @Resetter
        @JvmStatic
        fun resetCamera() {
            pictureFile = null
            videoFile = null
            frameFile = null
            instances.clear()
        }

        /** BT.601 YUV 4:2:0 with interleaved V and U, as a camera preview hands it out. */
        private fun nv21(bitmap: Bitmap, width: Int, height: Int): ByteArray {
            val argb = IntArray(width * height)
            bitmap.getPixels(argb, 0, width, 0, 0, width, height)
            val out = ByteArray(width * height * 3 / 2)
            var uv = width * height
            for (y in 0 until height) for (x in 0 until width) {
                val c = argb[y * width + x]
                val r = c shr 16 and 0xff
                val g = c shr 8 and 0xff
                val b = c and 0xff
                out[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    out[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
            return out
        }
    }
}
