/*
 * Shows a single storefront site in a WebView under a toolbar and hands links to other sites to
 * other apps. In-site navigation shows the progress overlay and fades the page out. Progress of 70
 * or more shows the page again. onPageFinished then hides the overlay, sets the back button and
 * drops any pop-up window. Back steps through the WebView's own history and asks before leaving
 * from the first entry. Main-frame load errors while offline hide the page and offer a retry
 * dialog.
 */
package com.lorbevio.harbukcom

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import im.delight.android.webview.AdvancedWebView

import java.util.Locale
import java.util.Stack

class WebViewActivity : AppCompatActivity() {
    // Pop-up window opened by the page; removed again once a page has finished loading
    private var popupWebView: AdvancedWebView? = null
    /**
     * Set by initFadeOutAnimation. handleUrlOverride reads it, so it must be set before any
     * in-site navigation reaches that method.
     */
    private lateinit var fadeOutAnimation: Animation
    private val history = Stack<String>()
    private var toolbar: Toolbar? = null

    /**
     * Shown when back is pressed at the first history entry. It cannot be cancelled, so the user
     * must pick a button. The close button calls the superclass back handling directly, because
     * this class's override would only reopen the dialog.
     */
    private fun showExitDialog(){
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(this@WebViewActivity, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            AlertDialog.Builder(this@WebViewActivity)
        }

        builder.setCancelable(false)
        builder.setTitle(getString(R.string.abouttoclosetheapp))
        builder.setPositiveButton(getString(R.string.closeapp),
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                super.onBackPressed()
        })
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setNegativeButton(getString(R.string.backtoapp),
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })

        // Skipped while the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (!isFinishing) { builder.show() }
    }

    /**
     * A direct loadUrl does not pass through shouldOverrideUrlLoading, so the overlay is shown
     * here by hand. onPageFinished hides it again.
     */
    private fun loadHomePage() {
        findViewById<LinearLayout>(R.id.progressbar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webview).loadUrl("https://www.Storefront.example/")
    }

    /**
     * Builds the 200 ms fade used on in-site navigation. When the fade ends, the WebView becomes
     * INVISIBLE and stays hidden until onProgressChanged reaches 70 and shows it.
     */
    private fun initFadeOutAnimation() {
        fadeOutAnimation = AnimationUtils.loadAnimation(baseContext, android.R.anim.fade_out).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    findViewById<WebView>(R.id.webview).visibility = View.INVISIBLE
                }
            })
            duration = 200
        }
    }

    /**
     * Sets the content view, and every findViewById elsewhere in the class depends on it, so this
     * must run before any other setup.
     */
    private fun initViews() {
        setContentView(R.layout.activity_webview)

        toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        // The toolbar carries its own buttons, so the title and the up arrow are turned off.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Setup toolbar buttons
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { onBackPressed() }
        // The toolbar buttons load pages with direct loadUrl calls, so neither the overlay nor the
        // fade in handleUrlOverride runs for them.
        findViewById<ImageButton>(R.id.buttonAccount).setOnClickListener {
            findViewById<WebView>(R.id.webview).loadUrl("https://www.storefront.example/my-account/")
        }
        findViewById<ImageButton>(R.id.buttonWishlist).setOnClickListener {
            findViewById<WebView>(R.id.webview).loadUrl("https://www.storefront.example/wishlist/")
        }
        findViewById<ImageView>(R.id.buttonHome).setOnClickListener {
            findViewById<WebView>(R.id.webview).loadUrl("https://www.Storefront.example/")
        }
    }

    /**
     * Configures settings, cookies and both clients on the main WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        //enable javascript support
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        
        // Enable third party cookies for your app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, third-party cookies are set per WebView and are enabled here for
            // this one. Older versions only have the global accept switch.
            CookieManager.getInstance().setAcceptThirdPartyCookies(
                findViewById<WebView>(R.id.webview),
                true
            )
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // The check request?.isForMainFrame != false passes for a main-frame request and
                // also when request is null. Only page-level failures that happen while offline
                // therefore reach the dialog.
                if (request?.isForMainFrame != false && !isNetworkAvailable(this@WebViewActivity)) {
                    findViewById<WebView>(R.id.webview).visibility = View.INVISIBLE
                    // Falls back to the home page only when the failing request carries no URL.
                    // Errors that occur while the device is online, or in subresources, show nothing.
                    showLoadErrorDialog((request?.url ?: "https://www.Storefront.example/").toString())
                }
            }

            // Once the main page finishes, any pop-up is hidden and removed from the parent
            // layout. The progress overlay is hidden last.
            override fun onPageFinished(view: WebView?, url: String?) {
                updateBackButton(url)
                popupWebView?.let { popup ->
                    popup.visibility = View.GONE
                    findViewById<FrameLayout>(R.id.parentview).removeView(popup)
                    popupWebView = null
                }
                findViewById<LinearLayout>(R.id.progressbar).visibility = View.GONE
            }

            // Both overloads forward to handleUrlOverride. The request form is called on API 24
            // and later, the string form on older versions.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrlOverride(request?.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUrlOverride(url!!)
            }
        }

        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            // Below 70, only the label changes, so a progress of 45 shows "45 %" while the page
            // stays hidden behind the overlay.
            override fun onProgressChanged(view: WebView?, progress: Int) {
                // Change the visibility of the WebView based on the progress
                if (progress >= 70) {
                    // Ends a fade that is still running, so its end cannot hide the page again.
                    findViewById<WebView>(R.id.webview).clearAnimation()
                    findViewById<WebView>(R.id.webview).visibility = View.VISIBLE

                } else {
                    findViewById<TextView>(R.id.progressPercentage).text = "$progress %"
                }
            }
            
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // One pop-up at a time. A second window replaces the earlier view, which is removed
                // from the parent layout and destroyed.
                popupWebView?.let { findViewById<FrameLayout>(R.id.parentview).removeView(it); it.destroy() }
                popupWebView = AdvancedWebView(this@WebViewActivity)
                // Fills the parent FrameLayout and, being added last, is drawn over the main
                // WebView.
                findViewById<FrameLayout>(R.id.parentview).addView(popupWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
                // Putting the pop-up into the transport and sending the message makes WebView load
                // the new window into it. Returning true confirms that a window was created.
                resultMsg.sendToTarget()
                return true
            }

            // Only hides the pop-up. It stays in the layout until the next onPageFinished or
            // onCreateWindow removes it.
            override fun onCloseWindow(view: WebView?) {
                super.onCloseWindow(view)
                popupWebView?.visibility = View.GONE
            }
        }
    }

    private fun showLoadErrorDialog(url: String) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(this@WebViewActivity, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            AlertDialog.Builder(this@WebViewActivity)
        }

        builder.setCancelable(false)
        builder.setTitle(getString(R.string.error_loading_page))
        builder.setMessage(getString(R.string.problem_with_your_connection))
        // This is the dialog's only button, and the dialog cannot be cancelled. It shows the
        // WebView that onReceivedError hid and reloads the current page.
        builder.setPositiveButton(getString(R.string.try_again), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            findViewById<WebView>(R.id.webview).reload()
        })
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        if (!isFinishing) { builder.show() }
    }

    private fun updateBackButton(url: String?) {
        val button = findViewById<ImageButton>(R.id.buttonBack)
        button.visibility = if (url.equals("https://www.Storefront.example/", ignoreCase = true)) View.GONE else View.VISIBLE
    }

    /**
     * Toolbar up navigation reuses the back logic.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @SuppressLint("DefaultLocale")
    fun handleUrlOverride(url: String): Boolean {
        val lowercaseUrl = url.lowercase(Locale.getDefault())
        if (lowercaseUrl.startsWith("https://www.storefront.example")) {
            findViewById<LinearLayout>(R.id.progressbar).visibility = View.VISIBLE
            findViewById<WebView>(R.id.webview).startAnimation(fadeOutAnimation)
            history.add(url)
            return false
        } else {
            // An outside link leaves the current page in place, so the page is kept visible.
            findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(packageManager) == null) {
                Toast.makeText(this, getString(R.string.no_app_intent), Toast.LENGTH_SHORT).show()
                return true
            } else {
                startActivity(intent)
                return true
            }
        }
    }

    /**
     * While the WebView's history has an earlier entry (currentIndex above 0), back goes there.
     * After loading home and then the wishlist, index 1 steps back, and at index 0 the exit dialog
     * appears.
     */
    override fun onBackPressed() {
        val backForwardList = findViewById<WebView>(R.id.webview).copyBackForwardList()
        if (backForwardList.currentIndex > 0) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            showExitDialog()

        }
    }

    /**
     * The views come first because later steps look them up. Next comes WebView setup, then the
     * fade that handleUrlOverride needs, and the home page load last, so every handler is ready
     * before navigation starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initViews()
        setupWebView()
        initFadeOutAnimation()
        loadHomePage()
    }
}
