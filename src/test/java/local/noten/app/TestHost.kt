/*
 * Provides the Robolectric harness the tests share: a shadow that supplies a
 * ServiceWorkerController, a launcher that sets a WebView package and then builds and sets up
 * MainActivity, and helpers that drain loopers and invoke plugins. call posts a message through
 * Capacitor's androidBridge interface, idles the loopers so the plugin runs and replies, then
 * parses the reply from the last JavaScript the WebView evaluated.
 */
package local.noten.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

// Robolectric, the host here, has no ServiceWorkerController; Capacitor's Bridge asks for one.
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Settings throw and the client is discarded, so nothing here acts on service workers.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

// Launches MainActivity as Android does, after giving Robolectric a WebView package.
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    // Set on every launch, before the activity is built and its bridge creates the WebView.
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    // setup moves the activity through create, start and resume, so the bridge and its plugins
    // exist when this returns.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.webView: WebView get() = bridge.webView

/**
 * Idles every looper three times over, so work that one looper posts to another while idling also
 * runs.
 */
fun idle() = repeat(3) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }

// Calls a Capacitor plugin method the way the page does, and returns the answer sent back to it.
fun MainActivity.call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
    // nanoTime keeps callback ids distinct between calls, so an answer left over from an earlier
    // call is detected.
    val id = "cb${System.nanoTime()}"
    (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", options).toString())
    idle()
    val js = shadowOf(webView).lastEvaluatedJavascript
    // The answer is the JSON between the first "(" and the last ")" of the evaluated script, which
    // passes the result as an argument.
    val answer = JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')))
    // Fails when the last script answers a different call, for example when the plugin sent no
    // answer at all.
    check(answer.getString("callbackId") == id) { "no answer to $method: $js" }
    return answer
}
