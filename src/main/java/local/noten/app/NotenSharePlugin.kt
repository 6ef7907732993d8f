package local.noten.app

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.IntentCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// Receives files sent into Noten from outside (send / view intents).
// The shared URIs are copied into our own cache right away; the web side
// only ever sees plain file paths + index.json.
@CapacitorPlugin(name = "NotenShare")
class NotenSharePlugin : Plugin() {

    private val root: File get() = File(context.cacheDir, "shared")

    // The intent that started the app is picked up here; Capacitor's BridgeActivity hands it
    // on to handleOnNewIntent as well.
    override fun load() {
        val intent = activity.intent ?: return
        receive(intent)
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        receive(intent)
    }

    private fun uris(intent: Intent): List<Uri> {
        val list = when (intent.action) {
            Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            else -> return emptyList()
        }
        // Clip data is used only when the action's own extras or data yield nothing.
        if (list.isNotEmpty()) return list
        val clip = intent.clipData ?: return emptyList()
        return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    }

    private fun receive(intent: Intent) {
        // Intents re-delivered by a launch from history are skipped, on either path.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        val list = uris(intent)
        if (list.isEmpty()) return
        val type = intent.type
        // Clear the action so the same intent instance isn't received again.
        intent.action = null
        Thread {
            // The directory name holds only digits and hyphens, which forget() requires. toUInt
            // keeps the hash free of a minus sign.
            val dir = File(root, "${System.currentTimeMillis()}-${list.hashCode().toUInt()}")
            dir.mkdirs()
            val index = JSONArray()
            list.forEachIndexed { i, uri ->
                try {
                    val name = displayName(uri) ?: "shared-${i + 1}"
                    // The MIME type comes from the resolver first, then the intent's type, else an
                    // empty string.
                    val mime = context.contentResolver.getType(uri) ?: type ?: ""
                    // Index prefix keeps names unique + order stable (dupes happen).
                    val out = File(dir, "%03d".format(i))
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        out.outputStream().use { input.copyTo(it) }
                    } ?: return@forEachIndexed
                    index.put(JSONObject().put("file", out.name).put("name", name).put("mimeType", mime))
                } catch (e: Exception) {
                    Logger.error("NotenShare", "Couldn't copy $uri", e)
                }
            }
            // If no file could be copied, the batch is dropped without notifying.
            if (index.length() == 0) { dir.deleteRecursively(); return@Thread }
            // index.json is written last, under a temporary name and then renamed, so take() skips
            // a batch whose files are still being copied and never reads a half-written index.
            File(dir, "index.json.tmp").apply { writeText(index.toString()) }
                .renameTo(File(dir, "index.json"))
            // The true argument keeps the event for a listener added later.
            notifyListeners("shared", JSObject(), true)
        }.start()
    }

    private fun displayName(uri: Uri): String? {
        if (uri.scheme == "file") return uri.lastPathSegment
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
        } catch (e: Exception) { null }
    }

    @PluginMethod
    fun take(call: PluginCall) {
        val files = JSArray()
        root.listFiles()
            ?.filter { File(it, "index.json").isFile }
            ?.sortedBy { it.name }
            ?.forEach { dir ->
                try {
                    val index = JSONArray(File(dir, "index.json").readText())
                    for (i in 0 until index.length()) {
                        val e = index.getJSONObject(i)
                        files.put(JSObject()
                            .put("path", File(dir, e.getString("file")).absolutePath)
                            .put("name", e.optString("name"))
                            .put("mimeType", e.optString("mimeType"))
                            .put("batch", dir.name))
                    }
                } catch (e: Exception) {
                    // An unreadable batch is deleted so it isn't reported again.
                    Logger.error("NotenShare", "Unreadable batch ${dir.name}", e)
                    dir.deleteRecursively()
                }
            }
        call.resolve(JSObject().put("files", files))
    }

    @PluginMethod
    fun forget(call: PluginCall) {
        // Batch names are the "batch" values returned by take().
        val batches = call.getArray("batches")?.toList<String>().orEmpty()
        for (batch in batches) {
            // Only digits and hyphens are accepted, guarding against path traversal.
            if (batch.matches(Regex("[0-9-]+"))) File(root, batch).deleteRecursively()
        }
        call.resolve()
    }
}
