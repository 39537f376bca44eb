/*
 * Starts the app the way a launcher would, under Robolectric, and records what the first screen
 * shows. The launch intent picks the activity class, which is built and set up. Its decor view is
 * then drawn into a PNG, and the WebView's last requested URL is printed.
 */
package com.lorbevio.harbukcom

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start: `mvn test -Dtest=Launch` launches the app as Android does, saves target/launch.png
// and prints the URL that the WebView was asked to load.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a null error if the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val decor = activity.window.decorView
        // The sizes come from the layout pass that setup() runs; a zero size makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
