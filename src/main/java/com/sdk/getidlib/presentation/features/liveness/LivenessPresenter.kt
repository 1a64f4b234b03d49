/*
 * Presenter for the liveness check. After the info dialog is confirmed, it registers itself with
 * the repository as detect listener and passes itself to repository.init. The repository then
 * calls back startTask, taskComplete, warning, failure or success, and each callback becomes view
 * commands or status dialogs. Camera frames reach the repository only from startTask until
 * taskComplete or stopSendingFrames, gated by isNeedToWaiting. Dismissing an error or warning
 * dialog requests a new task after a short delay, and onStop cancels that request and disposes the
 * repository.
 */
package com.sdk.getidlib.presentation.features.liveness

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.entity.liveness.FaceActionEnum
import com.sdk.getidlib.model.entity.liveness.LivenessResponse
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LivenessPresenter(
    private val repository: LivenessRepository
) : BasePresenterImpl<LivenessContract.View>(), LivenessContract.Presenter, EventsListener,
    DetectListener {

    override lateinit var view: LivenessContract.View
    override var flowScreen: String? = Screens.LivenessCheck.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "liveness"

    /**
     * True while a task waits for frames. startTask sets it; taskComplete and stopSendingFrames
     * clear it.
     */
    private var isNeedToWaiting = false
    /**
     * The pending delayed task request from giveTask, kept so onStop can cancel it.
     */
    private var giveTaskJob: Job? = null

    override fun onStart() {
        super.onStart()

        view.changeToolbarMode(ActionBarMode.BACK)

        changeToolbarTitle()

        setDesignColorSchema()
    }

    /**
     * Releases the repository on every stop, before the base class runs its own stop handling; a
     * task request still waiting is dropped with it.
     */
    override fun onStop() {
        giveTaskJob?.cancel()
        repository.dispose()
        super.onStop()
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        // Leaves the flow after sending the user to the app settings.
        exit()
    }

    override fun startRecognize() {
        view.showLivenessInfoDialog()
    }

    override fun onClickStatusInfoDialog() {
        // Sets the detect listener before init, so it is in place when the repository starts.
        setupDetectListener()
        repository.init(this)
    }

    private fun setupDetectListener() {
        repository.setupDetectListener(this)
    }

    override fun onClickStatusOkDialog() {
        // Finds the liveness step in the active flows. If it is not first, which includes being
        // absent (index -1), the presenter goes back and drops that step, so [A, LivenessCheck, B]
        // becomes [A, B]. A flow list starting with LivenessCheck is left as is. onClickAgree runs
        // in both cases.
        var flows = flowRepository.getActiveFlows()
        val indexLiveness = flows.indexOfFirst { it.name == Screens.LivenessCheck.screenKey }

        if (indexLiveness != 0) {
            onBackPressed()
            flows = flows.filter { it.name != Screens.LivenessCheck.screenKey }
            flowRepository.onUpdateFlows(flows)
        }

        onClickAgree()
    }

    /**
     * Error and warning dialogs both lead to a new task request after the delay in giveTask.
     */
    override fun onClickStatusErrorDialog() {
        giveTask()
    }

    override fun onClickStatusWarningDialog() {
        giveTask()
    }

    override fun sendFrame(data: ByteArray) {
        // Frames that arrive outside a task are dropped.
        if (isNeedToWaiting) repository.sendFrame(data)
    }

    override fun recognized() {
        // Shows the same good command as taskComplete but leaves frame forwarding on.
        view.showLivenessCommandGood()
    }

    private fun changeToolbarTitle() {
        view.changeTitleToolbar(Localization.dictionary.liveness_shared_header)
    }

    override fun startTask(task: String?) {
        isNeedToWaiting = true
        view.hideLivenessWarning()

        // An unknown or null task falls back to the smile command.
        when (task) {
            FaceActionEnum.TURN_LEFT.action -> view.showLivenessCommandTurnLeft()
            FaceActionEnum.TURN_RIGHT.action -> view.showLivenessCommandTurnRight()
            FaceActionEnum.SMILE.action -> view.showLivenessCommandSmile()
            FaceActionEnum.CLOSE_EYES.action -> view.showLivenessCommandCloseEyes()
            else -> view.showLivenessCommandSmile()
        }
    }

    /**
     * Stops frame forwarding and shows the good command until the next task starts.
     */
    override fun taskComplete() {
        isNeedToWaiting = false
        view.showLivenessCommandGood()
    }

    override fun stopSendingFrames() {
        isNeedToWaiting = false
    }

    /**
     * Hides the command and shows an error text for each code. "serviceError" uses the
     * tooManyFrames text, and any unknown code uses the tooManyWarnings text.
     */
    override fun failure(error: String) {
        view.hideLivenessCommandDialog()

        when (error) {
            "timeout" -> {
                view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_timeout)
            }
            "noFace" -> {
                view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_noFace)
            }
            "multipleFaces" -> {
                view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_multipleFaces)
            }
            "slowConnection" -> {
                view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_slowConnection)
            }
            "tooManyWarnings" -> {
                view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_tooManyWarnings)
            }
            "serviceError" -> {
                view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_tooManyFrames)
            }
            else -> view.showLivenessCheckStatusError(Localization.dictionary.liveness_errors_tooManyWarnings)
        }
    }

    override fun warning(warning: LivenessResponse.LivenessWarning) {
        view.hideLivenessCommandDialog()

        // Both "timeout" and "sessionError" show the timeout text. An "otherAction" warning must
        // carry otherAction, or the !! throws.
        when (warning.warningType) {
            "timeout" -> {
                view.showLivenessWarning(Localization.dictionary.liveness_errors_timeout)
            }
            "sessionError" -> {
                view.showLivenessWarning(Localization.dictionary.liveness_errors_timeout)
            }
            "otherAction" -> {
                view.showLivenessWarningOtherAction(
                    warning.otherAction!!.detected,
                    warning.otherAction!!.task
                )
            }
            else -> view.showLivenessWarning(Localization.dictionary.errors_shared_somethingWentWrong)
        }
    }

    override fun success() {
        view.hideLivenessCommandDialog()
        view.showLivenessCheckStatusOk()
    }

    private fun giveTask() {
        // Waits 600 ms on the main dispatcher before asking for the next task; onStop cancels the
        // wait.
        giveTaskJob = GlobalScope.launch(Dispatchers.Main) {
            delay(600)
            repository.giveTask()
        }
    }

    /**
     * Forwards this listener callback straight to the view's fatal error screen.
     */
    override fun showFatalErrorScreen() {
        view.showFatalErrorScreen()
    }
}
