// Stand-in for the third-party library's AdvancedWebView, which no registry here serves: a plain
// WebView with the one constructor that WebViewActivity calls.
package im.delight.android.webview

import android.content.Context
import android.webkit.WebView

/**
 * Only a Context constructor, unlike the library class.
 */
class AdvancedWebView(context: Context) : WebView(context)
