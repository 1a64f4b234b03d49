/*
 * Shared base of the screen presenters. It reaches the flow, events and design setup through
 * GetIDFactory.di, which must be set before any of these getters run, or !! throws. It moves
 * between screens through the navigator the activity registers there. Network work goes through
 * handleRequest and handleRequestData, which run the call on IO and come back on the main thread
 * in a scope that onStop cancels. A screen calls startFlowScreen from its onStart to become the
 * flow's current item.
 */
package com.sdk.getidlib.presentation.global

import android.util.Log
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.data.repository.events.EventsRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.ui.common.ActionBarMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

abstract class BasePresenterImpl<V : BaseContract.View> : BaseContract.Presenter<V> {

    /**
     * flowScreen and formTitleScreen name the flow item that updateCurrentFlowScreen records, and
     * a null flowScreen records nothing; a null eventScreenName sends no opened event.
     */
    abstract var flowScreen: String?
    abstract var formTitleScreen: String?
    abstract var eventScreenName: String?

    open val flowRepository: FlowRepository
        get() = GetIDFactory.di!!.repository.flowRepository

    /**
     * Read from di on every access rather than cached, so it follows whatever GetIDFactory.di
     * holds at that moment.
     */
    open val eventsRepository: EventsRepository
        get() = GetIDFactory.di!!.repository.eventsRepository

    val designColorSchema: DesignColorSchema?
        get() = GetIDFactory.di!!.storage.setupState.design

    /**
     * Timers and request callbacks run here, on the main thread (requests themselves on IO); onStop
     * cancels what is still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set by initStateButtonAgree and read by initAgreeButtonTitle, so the first must run before
     * the second, or the title stays the "next" one.
     */
    private var isLastScreen = false

    /**
     * Tells the host and the server that the screen opened, when it has an event name.
     */
    override fun onStart() {
        // The lambda is the callback handed to the events repository; it shows the
        // session-already-exists error.
        eventScreenName?.let { name ->
            eventsRepository.sendStatusOpenedScreen(name) { showDialogEaAlreadyExists() }
        }
    }

    override fun onStop() {
        // Only the children are cancelled, not the SupervisorJob itself, so the same scope can
        // still launch work when the screen starts again.
        scope.coroutineContext.cancelChildren()
    }

    override fun onPause() {
        Log.d(TAG, "onPause ${this::class.java.simpleName}")
    }

    override fun onBackPressed() {
        // navigator() is null when di is null, and then back, exit and every showScreen call do
        // nothing.
        navigator()?.backPressed()
    }

    override fun onClickAgree() {
        navigateToNextFlowScreen()
    }

    fun setDesignColorSchema() {
        designColorSchema?.let { view.setDesignColorSchema(it) }
    }

    fun exit() {
        navigator()?.exit()
    }

    fun back() {
        navigator()?.popScreen()
    }

    /**
     * Shows the flow item after the current one; past the last item the flow ends.
     */
    fun navigateToNextFlowScreen() {
        val next = flowRepository.getNextScreen()
        if (next == null) {
            exit()
        } else {
            navigator()?.showScreen(next.name, next.title)
        }
    }

    fun navigateTo(screen: Screens) {
        navigator()?.showScreen(screen.screenKey, null)
    }

    fun getStringRes(resId: Int): String? = view.viewContext?.getString(resId)

    fun updateCurrentFlowScreen() {
        flowScreen?.let { flowRepository.setCurrentScreen(it, formTitleScreen) }
    }

    /**
     * Makes this screen the flow's current one and sets its toolbar and colours.
     */
    fun startFlowScreen(toolbarMode: ActionBarMode) {
        updateCurrentFlowScreen()
        view.changeToolbarMode(toolbarMode)
        setDesignColorSchema()
    }

    /**
     * The agree button finishes when only the sending (and thank-you) screen follows this one.
     */
    fun initStateButtonAgree() {
        val flows = flowRepository.getActiveFlows()
        // getOrNull turns an index past the end into null, so a current item that is already last
        // counts as the last screen too. For example, active flows [Selfie, Loading, ThankYou]
        // with next index 1 give Loading, so isLastScreen is true.
        val next = flows.getOrNull(flowRepository.getIndexNextScreen())
        isLastScreen = next == null || next.name == Screens.Loading.screenKey
    }

    fun initAgreeButtonTitle() {
        view.setAgreeButtonTitle(
            if (isLastScreen) Localization.dictionary.global_shared_finish
            else Localization.dictionary.global_shared_next
        )
    }

    fun showDialogEaAlreadyExists() {
        view.showError(Localization.dictionary.global_session_alreadyExists)
    }

    /**
     * The first action runs after delayMillis, then once every repeatMillis plus the action's own
     * time, until the returned job or the scope is cancelled. For example, 1000 and 500 run it
     * near 1000, 1500 and 2000 ms.
     */
    fun startCoroutineTimer(delayMillis: Long, repeatMillis: Long, action: () -> Unit): Job =
        scope.launch {
            delay(delayMillis)
            while (isActive) {
                action()
                delay(repeatMillis)
            }
        }

    /**
     * Passes options as true, so a failure shows the error dialog and onSuccess never gets null
     * from a failure.
     */
    fun <T> handleRequest(serviceMethod: suspend () -> Response<T>?, onSuccess: (T?) -> Unit): Job =
        handleRequest(true, serviceMethod, onSuccess)

    /**
     * Runs the request off the main thread and hands a successful body to actionSuccess. A failed
     * request hides the loading; with options set it also shows the error, without them
     * actionSuccess gets null.
     */
    fun <T> handleRequest(
        options: Boolean,
        actionNetwork: suspend () -> Response<T>?,
        actionSuccess: (T?) -> Unit
    ): Job = scope.launch {
        // runCatching also catches the CancellationException of a stopped scope, so the
        // ensureActive below is what keeps a cancelled request from reaching the view.
        val result = runCatching { withContext(Dispatchers.IO) { actionNetwork() } }
        // A request cancelled with the screen is no failure to show.
        ensureActive()
        // A thrown error and a non-2xx response both end in the else branch; a 2xx response with a
        // null body is still passed on, as null.
        val response = result.getOrNull()
        if (response != null && response.isSuccessful) {
            actionSuccess(response.body())
        } else {
            Log.e(TAG, "request failed: ${response?.code()}", result.exceptionOrNull())
            view.hideLoading()
            if (options) {
                view.showError(Localization.dictionary.errors_shared_somethingWentWrong)
            } else {
                actionSuccess(null)
            }
        }
    }

    fun <T> handleRequestData(action: suspend () -> DataResponse<T>?, onSuccess: (T) -> Unit): Job =
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { action() } }
            ensureActive()
            // Here success is any non-null data, whatever the HTTP outcome. On failure the
            // server's errorMessage text is shown when present, else the generic error.
            val data = result.getOrNull()?.data
            if (data != null) {
                onSuccess(data)
            } else {
                Log.e(TAG, "request failed", result.exceptionOrNull())
                view.hideLoading()
                view.showError(
                    result.getOrNull()?.errorMessage?.message
                        ?: Localization.dictionary.errors_shared_somethingWentWrong
                )
            }
        }

    private fun navigator(): Navigator? = GetIDFactory.di?.navigator

    companion object {
        private const val TAG = "BasePresenter"
    }
}
