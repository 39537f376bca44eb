package com.lorbevio.harbukcom

// The view ids that WebViewActivity looks up in activity_webview.
object ResourceIds {
    val progressbar = R.id.progressbar
    val webview = R.id.webview
    val buttonBack = R.id.buttonBack
    val buttonAccount = R.id.buttonAccount
    val buttonWishlist = R.id.buttonWishlist
    val buttonHome = R.id.buttonHome
    val parentview = R.id.parentview
    val progressPercentage = R.id.progressPercentage
}
