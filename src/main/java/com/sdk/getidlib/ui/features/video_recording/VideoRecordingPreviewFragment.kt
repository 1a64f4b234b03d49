/*
 * Previews a recorded video file on a SurfaceView with tap-to-play, lets the user retake or accept
 * it, and then shows a finish overlay whose next controls hand control back to the presenter. The
 * presenter comes lazily from the DI container and is attached in onActivityCreated; it then
 * drives the screen through the contract's view methods: colours, texts, preview, finish overlay
 * and retake. The one MediaPlayer is shared state. showPreview creates it, the surface callback
 * and the tap listener use it, and retake, the finish overlay and leaving by back press release it
 * and set it to null. A back press while the overlay is visible restarts the presenter instead of
 * leaving the screen.
 */
package com.sdk.getidlib.ui.features.video_recording

import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPreviewContract
import com.sdk.getidlib.ui.global.BaseFragment

import java.io.File

/**
 *Fragment display video recording
 */
class VideoRecordingPreviewFragment : BaseFragment<VideoRecordingPreviewContract.Presenter>(), VideoRecordingPreviewContract.View {

    /**
     * Assigned only as the last step of setDesignColorSchema, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var designColorSchema: DesignColorSchema

    override val layoutRes: Int
        get() = R.layout.fragment_video_record_review

    // The Media Player
    private var mediaPlayer: MediaPlayer? = null

    // The Surface Holder
    private lateinit var surfaceHolder: SurfaceHolder

    /**
     * The DI container is resolved on first access, and the !! throws if the factory has not been
     * set up by then.
     */
    override val presenter: VideoRecordingPreviewContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.videoRecordingPreview()
    }

    companion object {
        val TAG: String = VideoRecordingPreviewFragment::class.java.simpleName
    }

    /**
     * The view is attached before onStart so that callbacks started by onStart reach this
     * fragment, and listeners are bound only once the view exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.view = this
        presenter.onStart()
        setViews()
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        design.run {

            // The primary colour is copied into mPrimaryColorHex so that changeAcceptBackground,
            // called after this block, can tint the accept buttons with it.
            mPrimaryColorHex = primaryColorHex
            backgroundColorHex?.let {
                // Each colour is optional; a null value skips that styling and leaves the layout
                // default, while a malformed hex string makes Color.parseColor throw.
                requireView().findViewById<ConstraintLayout>(R.id.clVideoRecordingFinish)?.background?.setTint(Color.parseColor(it))
            }
            mPrimaryColorHex?.let {
                val iconColor = Color.parseColor(it)
                requireView().findViewById<AppCompatTextView>(R.id.tvRetake)?.background?.setTint(iconColor)

            }

            textColorHex?.let {
                // The description and title take the same text colour through transparentColor70
                // and transparentColor90 respectively.
                requireView().findViewById<TextView>(R.id.short_descr)?.setTextColor(ColorTransparentUtils.transparentColor70(it))
                requireView().findViewById<TextView>(R.id.video_recorded)?.setTextColor(ColorTransparentUtils.transparentColor90(it))
            }

            buttonTextColorHex?.let {
                requireView().findViewById<AppCompatTextView>(R.id.tvRetake).setTextColor(ColorTransparentUtils.transparentColor90(it))
            }
        }
        changeAcceptBackground()
        designColorSchema = design
    }

    private fun changeAcceptBackground() {
        // One drawable instance is tinted and set on both accept image views, so both show the
        // same tint; context!! throws if the fragment is detached.
        val buttonGradient = AppCompatResources.getDrawable(context!!, R.drawable.ic_btn_main_gradient)
        buttonGradient.addTint(mPrimaryColorHex, true)

        requireView().findViewById<AppCompatImageView>(R.id.ivUseVideo)?.setImageDrawable(buttonGradient)
        requireView().findViewById<AppCompatImageView>(R.id.ivVideoRecordedFinishNext)?.setImageDrawable(buttonGradient)
    }

    override fun setTranslation() {
        with(requireView()) {
            findViewById<AppCompatTextView>(R.id.tvRetake).text = Localization.dictionary.video_preview_retake
            findViewById<AppCompatTextView>(R.id.tvUseVideo).text = Localization.dictionary.video_preview_approve
            findViewById<TextView>(R.id.video_recorded).text = Localization.dictionary.video_completion_title
            findViewById<TextView>(R.id.short_descr).text = Localization.dictionary.video_completion_description
            findViewById<AppCompatTextView>(R.id.tvVideoRecordedFinishNext).text = Localization.dictionary.global_shared_next
        }
    }

    /**
     * A null file makes the !! below throw; the catch prints it and the surface stays without a
     * player image.
     */
    override fun showPreview(videoRecorded: File?) {
        try {
            // Create a new media player and set the listeners
            mediaPlayer = MediaPlayer()

            // set data source file
            mediaPlayer!!.setDataSource(videoRecorded!!.absolutePath)

            // The stream type is set before prepare.
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)

            // Get the surface holder
            surfaceHolder = requireView().findViewById<SurfaceView>(R.id.ivPreviewVideo).holder

            // Use a normal surface type
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL)
            requireView().findViewById<SurfaceView>(R.id.ivPreviewVideo).invalidate()
            // Add a callback for the surface. The callback methods are implemented below.
            surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                // prepare() below runs synchronously, so the player is already prepared when the
                // surface is created; seeking to 1 ms after attaching the display draws a still
                // frame instead of a blank surface. After the finish screen released the player
                // there is none to draw.
                override fun surfaceCreated(holder: SurfaceHolder) {
                    mediaPlayer?.setDisplay(surfaceHolder)
                    mediaPlayer?.seekTo(1)

                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {}
            })

            // Prepary the media player
            mediaPlayer!!.prepare()

            // Each tap hides the play icon, reattaches the display and seeks back to 1 ms before
            // starting, so a tap after playback has completed replays from the start.
            requireView().findViewById<SurfaceView>(R.id.ivPreviewVideo).setOnClickListener {
                requireView().findViewById<AppCompatImageView>(R.id.ivPlayVideo).gone()
                mediaPlayer!!.setDisplay(surfaceHolder)
                mediaPlayer!!.seekTo(1)
                mediaPlayer!!.start()
            }

            // Showing the play icon again on completion invites the next tap to replay.
            mediaPlayer!!.setOnCompletionListener {
                requireView().findViewById<AppCompatImageView>(R.id.ivPlayVideo)?.show()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * The overlay covers the preview, so the player is released here. Both the image and the text
     * act as the next control and make the same presenter call.
     */
    override fun showVideoRecordingFinishScreen() {
        requireView().findViewById<ConstraintLayout>(R.id.clVideoRecordingFinish).show()
        releaseMediaPlayer()

        requireView().findViewById<AppCompatImageView>(R.id.ivVideoRecordedFinishNext).setOnClickListener {
            presenter.finishVideoRecordingStep()
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvVideoRecordedFinishNext).setOnClickListener {
            presenter.finishVideoRecordingStep()
        }


    }

    override fun retakeVideo() {
        // This fragment's onBackPressed releases the player again, which is harmless because
        // releaseMediaPlayer does nothing when the field is already null.
        showToast(Localization.dictionary.video_preview_retake)
        onBackPressed()
    }

    private fun setViews() {
        setListeners()
    }

    /**
     * It stops only while playing, then releases and nulls the field, so later calls do nothing
     * and the surface callback's safe calls skip. If stop or release throws, the exception is
     * printed and the field keeps the old player.
     */
    internal fun releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()

                }
                mediaPlayer!!.release()
                mediaPlayer = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Inside apply the presenter is the innermost receiver, so unqualified calls resolve to its
     * members first, and the release call is qualified to reach this fragment's method.
     */
    private fun setListeners() = presenter.apply {
        requireView().findViewById<AppCompatTextView>(R.id.tvRetake).setOnClickListener {
            this@VideoRecordingPreviewFragment.releaseMediaPlayer()
            retakeVideo()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvUseVideo).setOnClickListener {
            useVideo()
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivUseVideo).setOnClickListener {
            useVideo()
        }


    }

    /**
     * The finish overlay is dismissed here instead of leaving the screen. Its player was already
     * released when the overlay appeared, so the preview has no player until showPreview runs
     * again.
     */
    override fun onBackPressed() {
        if (requireView().findViewById<ConstraintLayout>(R.id.clVideoRecordingFinish).isShown) {
            presenter.onStart()
            requireView().findViewById<AppCompatImageView>(R.id.ivPlayVideo)?.show()
            requireView().findViewById<ConstraintLayout>(R.id.clVideoRecordingFinish).gone()
        } else {
            releaseMediaPlayer()
            super.onBackPressed()
        }

    }
}
