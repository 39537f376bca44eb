/*
 * Drives WebViewActivity through its WebView callbacks under Robolectric and checks what the user
 * would see. The tests take the WebViewClient and WebChromeClient that the activity installed and
 * call them directly, in place of real page loads, progress updates, errors and pop-up windows.
 * Dialogs, toasts, started intents and WebView history are read back from shadows. Posted work,
 * such as the fade-out and the dialog listeners, runs only once the main looper is idled.
 */
package com.lorbevio.harbukcom

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Stack

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * JUnit builds a new instance per test, so every test starts from a fresh activity that is
     * already created, started and resumed.
     */
    private val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
    private val web = activity.findViewById<WebView>(R.id.webview)
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Returns the last dialog shown, or null when none has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idling runs the click's posted work, such as dismissing the dialog, before the test
        // checks state.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun text(dialog: AlertDialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
    private fun link(url: String) = client.shouldOverrideUrlLoading(web, request(url))
    /**
     * Every request looks like a top-level, user-initiated GET with no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchLoadsHomePageUnderOverlay() {
        // The home URL has a capitalised host; later tests treat it and the lowercase form as the
        // same page.
        assertEquals("https://www.Storefront.example/", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, visibility(R.id.progressbar))
    }

    @Test
    fun launchEnablesJavaScriptAndDomStorage() {
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
    }

    @Test
    fun toolbarButtonsLoadTheirPages() {
        click(R.id.buttonAccount)
        assertEquals("https://www.storefront.example/my-account/", shadowOf(web).lastLoadedUrl)
        click(R.id.buttonWishlist)
        assertEquals("https://www.storefront.example/wishlist/", shadowOf(web).lastLoadedUrl)
        click(R.id.buttonHome)
        assertEquals("https://www.Storefront.example/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun progressShowsPercentageThenPage() {
        web.visibility = View.INVISIBLE
        chrome.onProgressChanged(web, 42)
        // At 42 the overlay shows the percentage but the page stays hidden; by 70 the page is
        // shown, so the switch lies above 42 and at most at 70.
        assertEquals("42 %", activity.findViewById<TextView>(R.id.progressPercentage).text.toString())
        assertEquals(View.INVISIBLE, web.visibility)
        chrome.onProgressChanged(web, 70)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun pageFinishedHidesOverlayAndBackOnHomeOnly() {
        // Any finished page hides the overlay, and the back button shows on every page except
        // home, whatever the case of the host.
        client.onPageFinished(web, "https://www.storefront.example/shop/")
        assertEquals(View.GONE, visibility(R.id.progressbar))
        assertEquals(View.VISIBLE, visibility(R.id.buttonBack))
        client.onPageFinished(web, "https://www.storefront.example/")
        assertEquals(View.GONE, visibility(R.id.buttonBack))
        client.onPageFinished(web, "https://www.Storefront.example/")
        assertEquals(View.GONE, visibility(R.id.buttonBack))
    }

    @Test
    fun inSiteLinkLoadsInAppBehindFadeOut() {
        client.onPageFinished(web, "https://www.Storefront.example/")
        // False leaves the load to the WebView, and an all-caps host still counts as in-site, so
        // the host check ignores case.
        assertFalse(link("HTTPS://WWW.STOREFRONT.EXAMPLE/shop/"))
        assertEquals(View.VISIBLE, visibility(R.id.progressbar))
        // After one second the page has faded out behind the overlay, and the activity's history
        // stack holds the URL exactly as given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, web.visibility)
        val history = WebViewActivity::class.java.getDeclaredField("history").apply { isAccessible = true }
        assertEquals(listOf("HTTPS://WWW.STOREFRONT.EXAMPLE/shop/"), history.get(activity) as Stack<*>)

        web.visibility = View.VISIBLE
        link("https://www.storefront.example/cart/")
        // Reaching 100 percent before the delay runs means the page stays visible afterwards.
        chrome.onProgressChanged(web, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun offSiteLinkOpensAnotherAppOrToasts() {
        val url = "https://elsewhere.example/"
        // Off-site links are taken from the WebView in both cases. With no app able to view the
        // URL, a toast appears and nothing starts.
        assertTrue(link(url))
        assertEquals(activity.getString(R.string.no_app_intent), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registering a resolver for the VIEW intent lets the next link start that intent, with
        // the URL as its data.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "b.B" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
        assertTrue(link(url))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }

    @Test
    fun backGoesBackThroughWebViewHistory() {
        shadowOf(web).pushEntryToHistory("https://www.Storefront.example/")
        shadowOf(web).pushEntryToHistory("https://www.storefront.example/shop/")
        // With two history entries, the button calls goBack once and shows no dialog.
        click(R.id.buttonBack)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertNull(dialog())
    }

    @Test
    fun backOnFirstPageAsksBeforeClosing() {
        // With no history, back opens the exit dialog, and its negative button only dismisses it.
        activity.onBackPressed()
        val exit = dialog()!!
        assertEquals(activity.getString(R.string.abouttoclosetheapp), text(exit, androidx.appcompat.R.id.alertTitle))
        assertEquals(activity.getString(R.string.backtoapp), exit.getButton(BUTTON_NEGATIVE).text)
        press(exit, BUTTON_NEGATIVE)
        assertFalse(exit.isShowing)
        assertFalse(activity.isFinishing)

        // Up navigation returns true and opens the same dialog, whose positive button finishes the
        // activity.
        assertTrue(activity.onSupportNavigateUp())
        val again = dialog()!!
        assertEquals(activity.getString(R.string.closeapp), again.getButton(BUTTON_POSITIVE).text)
        press(again, BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorShowsRetryDialogOnlyWhenOffline() {
        // While online, a load error shows no dialog and leaves the page visible.
        client.onReceivedError(web, request("https://www.storefront.example/shop/"), null)
        assertNull(dialog())
        assertEquals(View.VISIBLE, web.visibility)

        // Clearing the active network makes the device look offline. The error then hides the page
        // and offers a retry, which shows the page again and reloads once.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        client.onReceivedError(web, request("https://www.storefront.example/shop/"), null)
        assertEquals(View.INVISIBLE, web.visibility)
        val error = dialog()!!
        assertEquals(activity.getString(R.string.error_loading_page), text(error, androidx.appcompat.R.id.alertTitle))
        assertEquals(activity.getString(R.string.problem_with_your_connection), text(error, android.R.id.message))
        assertEquals(activity.getString(R.string.try_again), error.getButton(BUTTON_POSITIVE).text)
        press(error, BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun popUpWindowFillsParentUntilNextPageFinishes() {
        var sent = false
        // The handler records whether the activity dispatches the message once the pop-up is
        // attached to the transport.
        val message = Message.obtain(Handler(Looper.getMainLooper()) { sent = true; true })
        val transport = web.WebViewTransport()
        message.obj = transport
        assertTrue(chrome.onCreateWindow(web, false, true, message))
        val parent = activity.findViewById<FrameLayout>(R.id.parentview)
        // The pop-up is appended as the last child of the parent view and fills it.
        val popUp = parent.getChildAt(parent.childCount - 1) as AdvancedWebView
        assertSame(popUp, transport.webView)
        assertEquals(MATCH_PARENT, popUp.layoutParams.width)
        assertEquals(MATCH_PARENT, popUp.layoutParams.height)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sent)

        // Closing only hides the pop-up; it stays attached until the next finished page removes it
        // from its parent.
        chrome.onCloseWindow(popUp)
        assertEquals(View.GONE, popUp.visibility)
        client.onPageFinished(web, "https://www.Storefront.example/")
        assertNull(popUp.parent)
    }
}
