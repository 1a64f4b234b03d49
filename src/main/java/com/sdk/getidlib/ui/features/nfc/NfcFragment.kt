/*
 * Runs a passport chip scan screen. A looping phone animation plays while the user taps a scan
 * button, which opens a dialog with a 60 s timeout. startScanNfc then builds a BAC key from the
 * presenter's MRZ record and runs ReadTask off the main thread. ReadTask unlocks the chip with
 * PACE or BAC, reads DG1 and DG2, hands the first face image to the presenter as a file, and then
 * shows either the success or the error layout and closes the dialog. The presenter is bound and
 * started before initView, and a tinted dialog made by setDesignColorSchema is kept by initView.
 */
package com.sdk.getidlib.ui.features.nfc

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.FileEncodeUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.helpers.ImageUtil
import com.sdk.getidlib.presentation.features.nfc.NfcContract
import com.sdk.getidlib.ui.global.BaseFragment
import net.sf.scuba.smartcards.CardService
import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardSecurityFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.iso19794.FaceImageInfo
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.Timer
import kotlin.concurrent.schedule

class NfcFragment : BaseFragment<NfcContract.Presenter>(), NfcContract.View {

    override val layoutRes: Int = R.layout.fragment_nfc

    /**
     * Built on first access from the DI container; the !! throws if GetIDFactory.di has not been
     * set up yet.
     */
    override val presenter: NfcContract.Presenter by lazy {
        GetIDFactory.di!!.presentation.nfc()
    }

    /**
     * Holds whichever dialog came first: the tinted one from setDesignColorSchema or the default
     * one from initView. The timer's onFinish, ReadTask and the scan buttons all use this same
     * instance.
     */
    private lateinit var dialogFragment: ScanNfcDialogFragment
    /**
     * Created by startScanNfcAnimation during initView; onStart checks isInitialized before
     * resuming it so that it is skipped when no animator exists yet.
     */
    private lateinit var objectAnimator: ObjectAnimator
    /**
     * Keeps the running countdown so that startTimer can cancel it before starting a new one.
     */
    private var scanTimer: CountDownTimer? = null
    private var customDesignColorSchema: DesignColorSchema? = null

    /**
     * The presenter gets this view and its onStart before initView, so calls it makes back into
     * the view can already reach the inflated layout, though the click listeners are not yet set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        presenter.apply {
            view = this@NfcFragment
            onStart()
        }

        initView()
    }

    private fun initView() {
        // When setDesignColorSchema has already built a dialog with custom colors, it is kept
        // rather than replaced by a default one.
        if (!::dialogFragment.isInitialized) {
            dialogFragment = ScanNfcDialogFragment.create()
        }
        startScanNfcAnimation()

        // Four controls (the next label and icon and both skip labels) all go to onClickAgree. The
        // two scan icons reopen the scan dialog.
        requireView().findViewById<AppCompatTextView>(R.id.tvScanNfcSuccessNext)
            .setOnClickListener {
                presenter.onClickAgree()
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivScanNfcSuccessNext)
            .setOnClickListener {
                presenter.onClickAgree()
            }
        requireView().findViewById<AppCompatTextView>(R.id.tvSkip)
            .setOnClickListener {
                presenter.onClickAgree()
            }
        requireView().findViewById<AppCompatTextView>(R.id.tvSkipNfcError)
            .setOnClickListener {
                presenter.onClickAgree()
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivScanNfcError)
            .setOnClickListener {
                startNfcScanDialog()
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivScanNfc)
            .setOnClickListener {
                startNfcScanDialog()
            }
    }

    private fun startNfcScanDialog() {
        // Each tap starts the 60 s countdown anew.
        startTimer()
        dialogFragment.show(childFragmentManager, null)
    }

    /**
     * Does nothing unless the presenter holds an MRZ record and the document number and both date
     * strings are non-empty.
     */
    fun startScanNfc(tag: Tag) {
        presenter.mrzRecord?.let {
            // A number that failed validation has the letters O and I, in either case, replaced by
            // the digits 0 and 1, since MRZ reading may confuse them. For example, "AB1O2i3"
            // becomes "AB10213".
            val passportNumber: String = if (it.validDocumentNumber) {
                it.documentNumber
            } else {
                it.documentNumber.replace("o", "0", true)
                    .replace("i", "1", true)
            }

            val expirationDate: String = it.expirationDate.toString()
            val birthDate: String = it.dateOfBirth.toString()

            if (
                passportNumber.isNotEmpty() &&
                expirationDate.isNotEmpty() &&
                birthDate.isNotEmpty()
            ) {
                // BACKey takes the number, then the birth date, then the expiry date, which is not
                // the order the local values are computed in.
                val bacKey = BACKey(passportNumber, birthDate, expirationDate)
                val isoDep = IsoDep.get(tag)
                // execute runs doInBackground on a worker thread and onPostExecute back on the
                // main thread. The task gets the root view, activity and presenter directly, not
                // the fragment.
                ReadTask(isoDep, bacKey, dialogFragment, view!!, requireActivity(),presenter).execute()
            }
        }
    }

    /**
     * Reads the chip in the background and returns the caught exception, or null on success. The
     * parsed files travel from doInBackground to onPostExecute through the fields below.
     */
    private class ReadTask(
        private val isoDep: IsoDep,
        private val bacKey: BACKeySpec,
        val dialog: ScanNfcDialogFragment,
        val view: View,
        val context: Context,
        val presenter: NfcContract.Presenter
    ) :
        AsyncTask<Void?, Void?, Exception?>() {

        /**
         * Set before any successful return, so the success branch of onPostExecute can rely on it
         * being non-null.
         */
        private var dg1File: DG1File? = null
        private var dg2File: DG2File? = null
        private var imageBase64: String? = null
        /**
         * Decoded face image, written to a file for the presenter.
         */
        private var bitmap: Bitmap? = null

        override fun doInBackground(vararg params: Void?): Exception? {
            // Closing the card service closes the chip's connection, after a read or a failure.
            val cardService = CardService.getInstance(isoDep)
            try {
                cardService.open()
                val service = PassportService(cardService,
                    PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE,
                    true,
                    false)
                service.open()
                var paceSucceeded = false
                // PACE is tried first. EF.CardSecurity is read and PACE runs with the BAC key for
                // each PACEInfo entry. Any failure, such as a missing file or a rejected key, is
                // only logged and leaves paceSucceeded false. A failure after an earlier success
                // leaves it true.
                try {
                    val cardSecurityFile = CardSecurityFile(service.getInputStream(PassportService.EF_CARD_SECURITY))
                    val securityInfoCollection = cardSecurityFile.securityInfos
                    for (securityInfo in securityInfoCollection) {
                        if (securityInfo is PACEInfo) {
                            service.doPACE(bacKey as AccessKeySpec,
                                securityInfo.objectIdentifier,
                                PACEInfo.toParameterSpec(securityInfo.parameterId), null)
                            paceSucceeded = true
                        }
                    }
                } catch (e: Exception) {
                    Log.w("TAG", e)
                }

                // The flag tells JMRTD whether PACE already set up the session before the
                // application is selected.
                service.sendSelectApplet(paceSucceeded)

                // Without PACE, fall back to BAC if EF.COM cannot be read
                if (!paceSucceeded) {
                    try {
                        // Reading one byte of EF.COM serves as a probe. A chip that allows plain
                        // access answers, and BAC is skipped. An error leads to BAC, and if BAC
                        // fails too, the outer catch returns that exception.
                        service.getInputStream(PassportService.EF_COM).read()
                    } catch (e: Exception) {
                        service.doBAC(bacKey as AccessKeySpec)
                    }
                }

                // DG1 holds the MRZ data that onPostExecute passes on. DG2 holds the face
                // biometrics.
                val dg1In = service.getInputStream(PassportService.EF_DG1)
                dg1File = DG1File(dg1In)

                val dg2In = service.getInputStream(PassportService.EF_DG2)
                dg2File = DG2File(dg2In)

                // Image entries from all faces are gathered, but only the first one is decoded.
                val allFaceImageInfos = ArrayList<FaceImageInfo>()
                for (faceInfo in dg2File!!.faceInfos) {
                    allFaceImageInfos.addAll(faceInfo.faceImageInfos)
                }

                if (allFaceImageInfos.isNotEmpty()) {
                    val faceImageInfo = allFaceImageInfos.iterator().next()
                    val imageLength = faceImageInfo.imageLength
                    val dataInputStream = DataInputStream(faceImageInfo.imageInputStream)
                    // The buffer is sized to the declared image length. readFully throws
                    // EOFException if the stream is shorter, which turns the whole read into an
                    // error result.
                    val buffer = ByteArray(imageLength)
                    dataInputStream.readFully(buffer, 0, imageLength)
                    val inputStream: InputStream = ByteArrayInputStream(buffer, 0, imageLength)
                    // The decoder is chosen by the image's MIME type.
                    bitmap = ImageUtil.decodeImage(context, faceImageInfo.mimeType, inputStream)

                    val encodeUtils = FileEncodeUtils()
                    val path = context.filesDir.absolutePath
                    // The image is written under the app's private files directory at the same
                    // "nfc-face" path on every successful read. saveNfcFile is called on the
                    // worker thread.
                    val file = encodeUtils.getImageFile("$path/nfc-face", bitmap!!)
                    presenter.saveNfcFile(file)
                }
            } catch (e: Exception) {
                return e
            } finally {
                cardService.close()
            }

            return null
        }

        /**
         * Runs on the main thread and leaves exactly one of the three layouts visible. The dialog
         * is closed only if it is still showing, because the 60 s timeout may already have closed
         * it.
         */
        override fun onPostExecute(ex: Exception?) {
            if (ex == null) {
                view.findViewById<View>(R.id.layout_pre_scan_nfc).visibility = View.GONE
                view.findViewById<View>(R.id.layout_scan_nfc_success).visibility = View.VISIBLE
                view.findViewById<View>(R.id.layout_scan_nfc_error).visibility = View.GONE

                // The string form of the chip's MRZ info is sent to the presenter, which can
                // compare it with the scanned record.
                presenter.saveNfcRecord(dg1File!!.mrzInfo.toString())

            } else {
                view.findViewById<View>(R.id.layout_pre_scan_nfc).visibility = View.GONE
                view.findViewById<View>(R.id.layout_scan_nfc_success).visibility = View.GONE
                view.findViewById<View>(R.id.layout_scan_nfc_error).visibility = View.VISIBLE
            }
            if (dialog.isVisible) {
                dialog.dismiss()
            }
        }
    }

    /**
     * mPrimaryColorHex is kept for changeAcceptBackground. The dialog is rebuilt only when both
     * primary and text colors are given. Each color field is optional, and a missing one leaves
     * those views with their layout defaults.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        mPrimaryColorHex = design.primaryColorHex
        customDesignColorSchema = design

        if (design.primaryColorHex != null && design.textColorHex != null) {
            dialogFragment = ScanNfcDialogFragment.create(
                design.primaryColorHex,
                design.textColorHex
            )
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        design.backgroundColorHex?.let {
            val layout =
                requireView().findViewById<ConstraintLayout>(R.id.clNfc)
            layout?.background?.setTint(
                Color.parseColor(
                    it
                )
            )
        }

        // The four illustration icons take the transparentColor50 form of the primary color, and
        // the two skip buttons' backgrounds take the transparentColor80 form.
        design.primaryColorHex?.let {
            requireView().findViewById<AppCompatImageView>(R.id.ivPhone)
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor50(
                        it
                    ), PorterDuff.Mode.SRC_IN
                )

            requireView().findViewById<AppCompatImageView>(R.id.ivPassport)
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor50(
                        it
                    ), PorterDuff.Mode.SRC_IN
                )

            requireView().findViewById<AppCompatImageView>(R.id.ivPassportError)
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor50(
                        it
                    ), PorterDuff.Mode.SRC_IN
                )

            requireView().findViewById<AppCompatImageView>(R.id.ivPassportSuccess)
                ?.setColorFilter(
                    ColorTransparentUtils.transparentColor50(
                        it
                    ), PorterDuff.Mode.SRC_IN
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvSkipNfcError)
                ?.background?.setColorFilter(
                    ColorTransparentUtils.transparentColor80(
                        it
                    ), PorterDuff.Mode.SRC_IN
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)
                ?.background?.setColorFilter(
                    ColorTransparentUtils.transparentColor80(
                        it
                    ), PorterDuff.Mode.SRC_IN
                )

        }

        // Titles use transparentColor90 of the text color, while descriptions and failure reasons
        // use transparentColor70.
        design.textColorHex?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tvNfcDescription)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor70(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfc)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor90(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfcErrorTitle)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor70(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfcReason)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor70(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfcReason2)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor70(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfcError)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor90(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfcDescriptionSuccess)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor70(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvNfcSuccess)
                ?.setTextColor(
                    ColorTransparentUtils.transparentColor90(
                        it
                    )
                )
        }

        design.buttonTextColorHex?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tvSkipNfcError)
                .setTextColor(
                    ColorTransparentUtils.transparentColor90(
                        it
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)
                .setTextColor(
                    ColorTransparentUtils.transparentColor90(
                        it
                    )
                )

        }

        // Runs even without a primary color, using whatever mPrimaryColorHex already holds.
        changeAcceptBackground()
    }

    /**
     * A gradient drawable is tinted with the primary color, and that one drawable instance is set
     * on the three main action buttons.
     */
    private fun changeAcceptBackground() {
        val drawable = AppCompatResources.getDrawable(
            context!!,
            R.drawable.ic_btn_main_gradient
        )
        addTint(
            drawable,
            mPrimaryColorHex,
            true
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivScanNfc)?.setImageDrawable(drawable)
        requireView().findViewById<AppCompatImageView>(R.id.ivScanNfcSuccessNext)?.setImageDrawable(drawable)
        requireView().findViewById<AppCompatImageView>(R.id.ivScanNfcError)?.setImageDrawable(drawable)
    }

    /**
     * The motion that onStop paused goes on when the screen is back.
     */
    override fun onStart() {
        super.onStart()
        if (::objectAnimator.isInitialized) objectAnimator.resume()
    }

    /**
     * The animator is paused and not cancelled; onStart resumes it.
     */
    override fun onStop() {
        objectAnimator.pause()
        super.onStop()
    }

    private fun startTimer() {
        // The countdown runs for 60 s with 1 s ticks. The ticks are ignored and only the finish
        // matters; an earlier scan's countdown is cancelled, so it can't close this dialog.
        scanTimer?.cancel()
        val timer = object: CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // The dialog is dismissed with a message only while it is still showing, which
                // means no read has finished within the 60 s.
                if (dialogFragment.isVisible) {
                    showToast("Session timeout")
                    dialogFragment.dismiss()
                }
                this.cancel()
            }
        }
        scanTimer = timer
        timer.start()
    }

    /**
     * translationY swings between phone.y - 100 and phone.y, 4 s each way, reversing forever. For
     * example, with y = 300 the value runs from 200 to 300 and back.
     */
    private fun startScanNfcAnimation() {
        val phone = requireView().findViewById<AppCompatImageView>(R.id.ivPhone)
        objectAnimator = ObjectAnimator.ofFloat(phone,
            "translationY",
            phone.y - 100,
            phone.y)

        objectAnimator.duration = 4000
        objectAnimator.repeatMode = ValueAnimator.REVERSE
        objectAnimator.repeatCount = ValueAnimator.INFINITE
        // Counts repeats, and each repeat ends one leg of the motion. It is captured by the
        // listener and kept across repeats.
        var index = 0

        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                // Odd repeats fall after each forward leg, when the phone is at phone.y. Trace:
                // repeat 1 shows the done mark, the 2 s timer hides it, repeat 2 leaves it hidden,
                // and repeat 3 shows it again. The mark therefore appears once per full cycle.
                index += 1

                // Toggle the done mark on every second repeat
                if (index % 2 != 0) {
                    val done = requireView().findViewById<AppCompatImageView>(R.id.ivDone)
                    if (done.visibility == View.VISIBLE) {
                        done.visibility = View.GONE
                    } else {
                        done.visibility = View.VISIBLE
                    }
                }
                // The motion stops for 2 s at each end before the scheduled task resumes it.
                objectAnimator.pause()
                // Timer runs on a background thread, so view changes and resume are posted to the
                // UI thread. activity?. skips this once the fragment is detached. The timer's
                // thread ends after its one task.
                val timer = Timer()
                timer.schedule(2000L) {
                    timer.cancel()
                    activity?.runOnUiThread {
                        // Once the flow went on and this view is gone, the animation stays paused.
                        view?.findViewById<AppCompatImageView>(R.id.ivDone)?.let { done ->
                            done.visibility = View.GONE
                            objectAnimator.resume()
                        }
                    }
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                //this method is not used
            }

            override fun onAnimationCancel(animation: Animator) {
                //this method is not used
            }

            override fun onAnimationStart(animation: Animator) {
                //this method is not used
            }
        })
        objectAnimator.start()
    }

    /**
     * Fills every label from Localization.dictionary. Both skip labels share
     * document_nfc_skipAndGo, and both scan labels share document_nfc_scan.
     */
    override fun setTranslation() {
        requireView().findViewById<AppCompatTextView>(R.id.tvNfc)
            .text = Localization.dictionary.document_nfc_instructions

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcDescription)
            .text = Localization.dictionary.document_nfc_description

        requireView().findViewById<AppCompatTextView>(R.id.tvSkip)
            .text = Localization.dictionary.document_nfc_skipAndGo

        requireView().findViewById<AppCompatTextView>(R.id.tvScanNfc)
            .text = Localization.dictionary.document_nfc_scan

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcError)
            .text = Localization.dictionary.document_nfc_failureTitle

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcErrorTitle)
            .text = Localization.dictionary.document_nfc_failureDescription

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcReason)
            .text = Localization.dictionary.document_nfc_noChip

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcReason2)
            .text = Localization.dictionary.document_nfc_deviceIsTooFar

        requireView().findViewById<AppCompatTextView>(R.id.tvSkipNfcError)
            .text = Localization.dictionary.document_nfc_skipAndGo

        requireView().findViewById<AppCompatTextView>(R.id.tvScanNfcError)
            .text = Localization.dictionary.document_nfc_scan

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcSuccess)
            .text = Localization.dictionary.document_nfc_successTitle

        requireView().findViewById<AppCompatTextView>(R.id.tvNfcDescriptionSuccess)
            .text = Localization.dictionary.document_nfc_successDescription

        requireView().findViewById<AppCompatTextView>(R.id.tvScanNfcSuccessNext)
            .text = Localization.dictionary.global_shared_next
    }
}
