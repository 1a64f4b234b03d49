/*
 * The single activity of the flow. onCreate registers it as the navigator and as GetIdPresenter's
 * view before the presenter starts. Every screen is then a fragment in R.id.container, stacked on
 * the back stack under its screen key. The flow repository's current screen is kept equal to the
 * shown fragment, both when a screen is pushed and when the back stack changes. The toolbar's
 * action menu is rebuilt from actionMenuTitle, and NFC tags are routed to the NFC screen while the
 * activity is in front.
 */
package com.sdk.getidlib.ui.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.activity.GetIdContract
import com.sdk.getidlib.presentation.global.Navigator
import com.sdk.getidlib.ui.common.ActionBarMode
import com.sdk.getidlib.ui.features.consent.ConsentFragment
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.document_type.PickDocumentImageFragment
import com.sdk.getidlib.ui.features.form.FormFragment
import com.sdk.getidlib.ui.features.guideline.BackGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.FrontGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.PassportGuidelineFragment
import com.sdk.getidlib.ui.features.guideline.SelfieGuidelineFragment
import com.sdk.getidlib.ui.features.liveness.LivenessFragment
import com.sdk.getidlib.ui.features.loading.LoadingFragment
import com.sdk.getidlib.ui.features.nfc.NfcFragment
import com.sdk.getidlib.ui.features.photo_document.BackPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.FrontPhotoDocumentFragment
import com.sdk.getidlib.ui.features.photo_document.LibraryPhotoDocumentFragment
import com.sdk.getidlib.ui.features.selfie.SelfieFragment
import com.sdk.getidlib.ui.features.thank_you.ThankYouFragment
import com.sdk.getidlib.ui.features.video_recording.VideoRecordingFragment
import com.sdk.getidlib.ui.features.video_recording.VideoRecordingPreviewFragment
import com.sdk.getidlib.ui.global.BaseFragment
import java.util.Locale

/**
 * Hosts the flow: hands the setup extras to GetIdPresenter and shows the fragment of each screen
 * the presenters navigate to, with the toolbar in the mode they ask for.
 */
class GetIdActivity : AppCompatActivity(), GetIdContract.View, Navigator {

    /**
     * Lazy, so di is first read at its use in onCreate; a null di throws there.
     */
    private val presenter: GetIdContract.Presenter by lazy { GetIDFactory.di!!.presentation.getId() }

    /**
     * Title of the single action menu item, where null means no item; only setActionMenu changes
     * it, and it rebuilds the menu.
     */
    private var actionMenuTitle: String? = null

    override val viewContext: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_id)
        // Set before the presenter calls below, so navigator() in the presenters finds this
        // activity; without it their navigation calls do nothing.
        GetIDFactory.di!!.navigator = this
        presenter.view = this
        // token and url must be in the intent, or !! throws and onCreate fails; configuration and
        // locale may be missing.
        @Suppress("DEPRECATION")
        presenter.setData(
            intent.getParcelableExtra<ConfigurationPreset>("configuration"),
            intent.getStringExtra("token")!!,
            intent.getStringExtra("url")!!,
            intent.getStringArrayListExtra("locale")
        )
        presenter.init(this)
        presenter.addMetadata(SDK_VERSION, Locale.getDefault(), Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter.setFirstActionBarMode()
        // While the flow is in front, a chip held to the phone comes to onNewIntent.
        NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(
            this,
            PendingIntent.getActivity(
                this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            ),
            arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)),
            arrayOf(arrayOf(IsoDep::class.java.name))
        )
    }

    override fun onPause() {
        // Foreground dispatch must be turned off before the activity leaves the front; this is the
        // pair to the enable in onResume.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
        super.onPause()
    }

    /**
     * A discovered chip is read by the NFC screen when that screen is shown.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // FLAG_ACTIVITY_SINGLE_TOP in the pending intent makes the tag arrive here instead of
        // starting a new activity. Only IsoDep tags go on, and only when the NFC fragment is the
        // one shown; any other tag is dropped.
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
            @Suppress("DEPRECATION")
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag != null && IsoDep::class.java.name in tag.techList) {
                (currentFragment() as? NfcFragment)?.startScanNfc(tag)
            }
        }
    }

    /**
     * Leaving the flow ends it: the presenter sends "on-stop" to the host and the server.
     */
    override fun onDestroy() {
        // isFinishing is false when the activity is only being recreated, for example on rotation,
        // so the flow is not ended then.
        if (isFinishing) {
            presenter.onStop()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter answers first, and results it does not claim go to the default handling.
        if (!presenter.handleActivityResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = currentFragment()
        // A BaseFragment handles its own back press. Any other screen goes to backPressed, where
        // the presenter decides from the back stack depth.
        if (fragment is BaseFragment<*>) fragment.onBackPressed() else backPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs after each invalidateOptionsMenu. With a null title the menu stays empty, so the
        // action item disappears.
        actionMenuTitle?.let { title ->
            menu.add(Menu.NONE, R.id.action_menu, Menu.NONE, title)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The toolbar's up arrow behaves exactly like the system back.
        android.R.id.home -> {
            @Suppress("DEPRECATION")
            onBackPressed()
            true
        }
        R.id.action_menu -> {
            presenter.onClickActionMenu()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    //region GetIdContract.View

    override fun init() {
        // After each back stack change, the fragment now on top hands its screen key and form
        // title back to the flow repository, so the current flow item follows a back press. Its
        // arguments always hold the key, because showScreen puts it there.
        supportFragmentManager.addOnBackStackChangedListener {
            (currentFragment()?.arguments)?.let { args ->
                GetIDFactory.di?.repository?.flowRepository?.setCurrentScreen(
                    args.getString(ARG_SCREEN_KEY)!!, args.getString(ARG_FORM_TITLE)
                )
            }
        }
    }

    /**
     * The action menu agrees to the shown screen, as its own agree button would.
     */
    override fun onClickActionMenu() {
        (currentFragment() as? BaseFragment<*>)?.presenter?.onClickAgree()
    }

    override fun clearFragmentManager() {
        // Pops every entry at once, back to an empty container.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun hideToolbarMode() {
        // Each mode also sets the menu: hide and back leave no item, plus shows "+", and done
        // shows the finish text.
        supportActionBar?.hide()
        setActionMenu(null)
    }

    override fun backToolbarMode() {
        showToolbar(true)
        setActionMenu(null)
    }

    override fun plusToolbarMode() {
        showToolbar(false)
        setActionMenu("+")
    }

    override fun doneToolbarMode() {
        showToolbar(false)
        setActionMenu(Localization.dictionary.global_shared_finish)
    }

    override fun changeToolbarMode(mode: ActionBarMode) {
        // The presenter decides what a mode shows; the activity does not map the modes itself.
        presenter.changeToolbarMode(mode)
    }

    override fun changeTitleToolbar(title: String) {
        supportActionBar?.title = title
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    override fun hideLoading() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    override fun showError(message: String) {
        // The dialog cannot be cancelled and has only one button, which finishes the activity, so
        // any error shown here ends the flow.
        AlertDialog.Builder(this)
            .setTitle(Localization.dictionary.global_shared_error)
            .setMessage(message)
            .setPositiveButton(Localization.dictionary.global_shared_cancel) { _, _ -> exit() }
            .setCancelable(false)
            .show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // Color.parseColor throws IllegalArgumentException on text it cannot read as a colour.
        design.backgroundColorHex?.let {
            findViewById<View>(R.id.container).setBackgroundColor(android.graphics.Color.parseColor(it))
        }
    }

    override fun setAgreeButtonTitle(title: String) {
        // Only renames an item that is already shown, so in hide or back mode the title is dropped
        // rather than adding an item.
        if (actionMenuTitle != null) setActionMenu(title)
    }

    //endregion

    //region Navigator

    override fun showScreen(screenKey: String, formTitle: String?) {
        // An unknown key throws here, before the arguments, the repository or the back stack
        // change.
        val fragment = createFragment(screenKey)
        // Existing arguments are kept, and the key and form title are added so that init's back
        // stack listener can restore them.
        fragment.arguments = (fragment.arguments ?: Bundle()).apply {
            putString(ARG_SCREEN_KEY, screenKey)
            putString(ARG_FORM_TITLE, formTitle)
        }
        // Recorded before the commit, so the repository already names this screen while the
        // transaction is still pending.
        GetIDFactory.di!!.repository.flowRepository.setCurrentScreen(screenKey, formTitle)
        // replace together with addToBackStack under the screen key means that one back step
        // undoes one showScreen and brings the previous fragment back.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, screenKey)
            .addToBackStack(screenKey)
            .commit()
    }

    override fun popScreen() {
        supportFragmentManager.popBackStack()
    }

    override fun backPressed() {
        // The entry count tells the presenter how deep the flow is, for example 1 when only the
        // first screen has been shown.
        presenter.backPressed(supportFragmentManager.backStackEntryCount)
    }

    override fun exit() {
        finish()
    }

    //endregion

    private fun createFragment(screenKey: String): Fragment = when (screenKey) {
        // Maps every screen key that showScreen can get to a new fragment; a key missing here
        // throws IllegalArgumentException.
        Screens.ChooseDocumentType.screenKey -> ChoosingDocumentTypeFragment()
        Screens.PickDocumentImage.screenKey -> PickDocumentImageFragment()
        Screens.Nfc.screenKey -> NfcFragment()
        Screens.LivenessCheck.screenKey -> LivenessFragment()
        Screens.VideoRecordingPreview.screenKey -> VideoRecordingPreviewFragment()
        Screens.Loading.screenKey -> LoadingFragment()
        Screens.ThankYou.screenKey -> ThankYouFragment()
        Screens.Consent.screenKey -> ConsentFragment()
        Screens.Form.screenKey -> FormFragment()
        Screens.LibraryPhotoDocument.screenKey -> LibraryPhotoDocumentFragment()
        Screens.FrontGuideline.screenKey -> FrontGuidelineFragment()
        Screens.BackGuideline.screenKey -> BackGuidelineFragment()
        Screens.PassportGuideline.screenKey -> PassportGuidelineFragment()
        Screens.SelfieGuideline.screenKey -> SelfieGuidelineFragment()
        Screens.FrontPhotoDocument.screenKey -> FrontPhotoDocumentFragment()
        Screens.BackPhotoDocument.screenKey -> BackPhotoDocumentFragment()
        Screens.Selfie.screenKey -> SelfieFragment()
        Screens.VideoRecording.screenKey -> VideoRecordingFragment()
        else -> throw IllegalArgumentException("No screen for $screenKey")
    }

    /**
     * The fragment in the container is the shown screen; this is null before the first showScreen.
     */
    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    private fun showToolbar(withBack: Boolean) {
        supportActionBar?.show()
        // withBack shows the up arrow, which onOptionsItemSelected turns into a back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(withBack)
    }

    private fun setActionMenu(title: String?) {
        actionMenuTitle = title
        // Makes the system call onCreateOptionsMenu again with the new title.
        invalidateOptionsMenu()
    }

    companion object {
        private const val SDK_VERSION = "1.0.0"
        /**
         * Argument keys that showScreen writes and init's back stack listener reads.
         */
        const val ARG_SCREEN_KEY = "screenKey"
        const val ARG_FORM_TITLE = "formTitle"
    }
}
