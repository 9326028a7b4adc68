/*
 * Opens a page in an in-app WebView. start builds the intent with URL and title extras, and
 * onCreate reads them back and builds the set of addresses allowed to load in place. It hands
 * everything to WebViewActivityContent, which renders WebViewContent. The WebView's client checks
 * each page-started navigation against that set by string prefix. A match loads in the WebView;
 * anything else is handed to another app through ACTION_VIEW and cancelled in place.
 */
package com.fast.voicevpn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.fast.voicevpn.R
import com.fast.voicevpn.helper.EdgeToEdgeHelper

/**
 * Shows one of the app's web pages (about, terms, privacy...) in a WebView under a title bar.
 */
class WebViewActivity : ComponentActivity() {

    companion object {
        /**
         * The extra keys written by start and read back in onCreate; both sides must use these
         * constants.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            // The URL and title travel as string extras on an explicit intent to this activity.
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
            // Outside an activity the start needs a task of its own.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        // Null when the activity was started without the extra, for example by an intent not built
        // through start.
        val url = intent.getStringExtra(EXTRA_URL)
        // Nothing to show without an address.
        if (url.isNullOrBlank()) {
            // Returns right after finish so no content is set for an activity that is closing.
            finish()
            return
        }
        // A missing title leaves the top bar empty.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // The app's own pages stay in the WebView; any other link opens in the browser.
        val allowedInAppUrls = setOf(url) + listOf(
            R.string.url_about, R.string.url_terms, R.string.url_privacy, R.string.url_eula,
            R.string.url_contact_us, R.string.url_official_website
        ).map { getString(it) }
        // Example for the set built above: a link whose text begins with the page's own address,
        // such as that address plus a path or fragment, stays in place. All string lookups happen
        // here once, outside the composition.
        val content = WebViewActivityContent(title, this, url, allowedInAppUrls)
        setContent { content() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebViewContent(
    title: String,
    activity: WebViewActivity,
    url: String,
    allowedInAppUrls: Set<String>
) {
    // The Scaffold's padding is applied to the WebView below so the page sits under the top bar,
    // not behind it.
    Scaffold(
        containerColor = colorResource(R.color.background),
        topBar = {
            TopAppBar(
                title = { Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { activity.finish() }) {
                        // The back icon finishes the activity, the same result as the system back
                        // action.
                        Icon(painter = painterResource(R.drawable.ic_arrow_back_24), contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorResource(R.color.background),
                    titleContentColor = colorResource(R.color.text_color),
                    navigationIconContentColor = colorResource(R.color.text_color)
                )
            )
        }
    ) { paddingValues ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Both settings are set before loadUrl, so the first load already has them.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Called for navigations the page itself starts, not for the loadUrl call
                        // below. Returning false lets the WebView load the page; returning true
                        // means the app has handled it.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val target = request.url.toString()
                            // A plain prefix match on the full URL string.
                            if (allowedInAppUrls.any { target.startsWith(it) }) return false
                            // runCatching absorbs the exception thrown when no app can open the
                            // link; the in-place navigation is still cancelled by the return
                            // below.
                            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                            return true
                        }
                    }
                    // Loading in the factory means the page loads when the view is created, not on
                    // every recomposition.
                    loadUrl(url)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        )
    }
}
