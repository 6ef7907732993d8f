/*
 * Launches MainActivity under Robolectric and checks that all three Capacitor plugins are
 * registered with the bridge, and that NotenLocal is also exposed as a JavaScript interface object
 * on the WebView.
 */
package local.noten.app

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersPluginsAndNotenLocal() {
        val activity = launch().get()
        for (name in listOf("NotenLocal", "NotenScreen", "NotenShare")) assertNotNull(name, activity.bridge.getPlugin(name))
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("NotenLocal") is NotenLocalPlugin.Bridge)
    }
}
