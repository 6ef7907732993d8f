/*
 * Sends viewer and normal calls to the NotenScreen plugin and checks the window state they leave
 * behind: the requested orientation, which system bars are asked to be visible, and how hidden
 * bars can be brought back.
 */
package local.noten.app

import android.content.pm.ActivityInfo
import android.view.WindowInsetsController
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotenScreenTest {
    @Test
    fun viewerAndNormalModes() {
        val activity = launch().get()
        val bars = WindowInsetsCompat.Type.systemBars()
        val controller = activity.window.insetsController!!
        // Masks the requested visible types down to the system bars, so 0 means all are hidden and
        // bars means all are shown.
        fun shownBars() = controller.requestedVisibleTypes and bars

        assertTrue(activity.call("NotenScreen", "viewer", JSONObject().put("orientation", "sensor")).getBoolean("success"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        assertEquals(0, shownBars())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)

        // Called without an orientation option, viewer asks for the user orientation instead of
        // keeping sensor from the previous call.
        assertTrue(activity.call("NotenScreen", "viewer").getBoolean("success"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)

        assertTrue(activity.call("NotenScreen", "normal").getBoolean("success"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(bars, shownBars())
    }
}
