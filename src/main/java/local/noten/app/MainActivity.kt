package local.noten.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The app's own plugins are registered before the bridge is created.
        registerPlugin(NotenLocalPlugin::class.java)
        registerPlugin(NotenScreenPlugin::class.java)
        registerPlugin(NotenSharePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
