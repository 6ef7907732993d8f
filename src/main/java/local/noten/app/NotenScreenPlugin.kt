/*
 * Switches the activity window between an immersive sheet-viewer mode and normal mode for calls
 * from the web layer. Both methods post their work to the UI thread and resolve the call only
 * after the bars and orientation have changed.
 */
package local.noten.app

import android.content.pm.ActivityInfo
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// The sheet viewer hides the system bars and sets the requested orientation;
// normal mode shows the bars again and releases the orientation.
// Orientation is passed per call.
@CapacitorPlugin(name = "NotenScreen")
class NotenScreenPlugin : Plugin() {
    private fun controller() =
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)

    @PluginMethod
    fun viewer(call: PluginCall) {
        // Any value other than "sensor", including a missing option, falls back to user rotation.
        val orientation =
            if (call.getString("orientation") == "sensor")
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else ActivityInfo.SCREEN_ORIENTATION_USER
        // Window insets and orientation are changed on the UI thread.
        activity.runOnUiThread {
            controller().apply {
                // A swipe reveals the hidden bars only temporarily.
                systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
            activity.requestedOrientation = orientation
            call.resolve()
        }
    }

    @PluginMethod
    fun normal(call: PluginCall) {
        activity.runOnUiThread {
            controller().show(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            call.resolve()
        }
    }
}
