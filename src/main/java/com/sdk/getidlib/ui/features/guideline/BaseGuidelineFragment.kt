/*
 * Shared guideline screen whose subclasses supply an SVG asset name, the rule strings and the
 * agree action. On activity creation it builds the rule list and the WebView, then hands itself to
 * the presenter and starts it. The SVG text is read from assets and passed through the presenter's
 * updateDesignColor before display. A design schema sent back by the presenter recolours the rule
 * rows and tints the next arrow.
 */
package com.sdk.getidlib.ui.features.guideline

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract
import com.sdk.getidlib.ui.global.BaseFragment
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

abstract class BaseGuidelineFragment : BaseFragment<BaseGuidelineContract.Presenter>(),
    BaseGuidelineContract.View {

    override val layoutRes: Int = R.layout.fragment_selfie_guideline
    abstract val svg: String
    abstract val rules: List<String>

    private lateinit var rulesAdapter: GuidelineRulesAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before onStart because setDesignColorSchema uses the lateinit rulesAdapter,
        // which throws if it is still unassigned.
        setViews()
        presenter.apply {
            view = this@BaseGuidelineFragment
            onStart()
        }
    }

    private fun setViews() {
        rulesAdapter = GuidelineRulesAdapter(rules)

        requireView().findViewById<RecyclerView>(R.id.rulesList).apply {
            this.layoutManager = LinearLayoutManager(requireContext())
            this.adapter = rulesAdapter
        }

        // JavaScript is on and WebAppInterface is exposed to page scripts as the object named
        // Android; background 0 makes the WebView transparent.
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(), "Android")
        val svgData = loadSVG()
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, svgData, "image/svg+xml", "utf-8", null)
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(0)

        requireView().findViewById<AppCompatImageView>(R.id.ivGuidelineNext).setOnClickListener {
            clickAgree()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvGuidelineNext).setOnClickListener {
            clickAgree()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvGuidelineNext).text  =
            Localization.dictionary.global_shared_okGotIt
    }

    abstract fun clickAgree()

    /**
     * Reads the asset line by line and re-adds a newline after each line. It returns the
     * presenter-recoloured markup, or null after an IOException.
     */
    private fun loadSVG(): String? {
        try {
            val inStream = BufferedReader(InputStreamReader(requireActivity().assets.open(svg)))
            val buf = StringBuffer()
            var str: String

            // The test is on readLine's own result, so the loop ends at end of stream; the
            // fallback to an empty string only serves the non-null str.
            while (inStream.readLine().also { str = it ?: "" } != null) {
                buf.append(str).append('\n')
            }
            inStream.close()
            return presenter.updateDesignColor(buf.toString())
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * The full rebind is needed because setDesign only stores the schema, and rows already on
     * screen would keep their old colour. parseColor throws on a malformed hex string.
     */
    override fun setDesignColorSchema(design: DesignColorSchema) {
        rulesAdapter.setDesign(design)
        rulesAdapter.notifyDataSetChanged()


        design.primaryColorHex?.let { primaryColor ->
            requireView().findViewById<AppCompatImageView>(R.id.ivGuidelineNext).setColorFilter(
                Color.parseColor(primaryColor),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    class WebAppInterface() {
        // Intentionally does nothing
        @JavascriptInterface
        fun showToast(toast: String?) {

        }
    }
}
