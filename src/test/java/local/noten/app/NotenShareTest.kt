/*
 * Feeds share intents to MainActivity through a fake content provider and checks the NotenShare
 * plugin. Shared streams are copied by a background thread into numbered files under
 * shared/<batch>/ in the cache directory, and a batch counts as done once it holds index.json.
 * take lists every kept file with its name, type, batch and path, and forget drops whole batches.
 * Tests wait by polling the cache directory, then invoke plugin methods through call; a launch
 * from history must not be treated as a share.
 */
package local.noten.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// Another app's provider: serves files under files/sent/ with a display name of its own.
class SentFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI yields one row whose display name is "Score " plus its last path segment, so the
     * tests can tell the reported name apart from the file name.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Score ${uri.lastPathSegment}")) }
    /**
     * Only .pdf paths get a type from the provider; for other paths the plugin must use the
     * intent's type.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else null
    /**
     * The mode is ignored: files are always opened read-only from sent/ in the files directory.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.filesDir, "sent/${uri.lastPathSegment}"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class NotenShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes the file the provider will serve and returns its content URI under the test.sent
     * authority.
     */
    private fun sent(name: String, text: String): Uri {
        File(app.filesDir, "sent/$name").apply { parentFile!!.mkdirs() }.writeText(text)
        return Uri.parse("content://test.sent/$name")
    }

    // Waits for the copying thread to finish `count` batches.
    private fun awaitBatches(count: Int) {
        // Polls up to 100 times at 50 ms, about five seconds, counting batch directories that
        // already hold index.json, then pauses 200 ms more once enough exist; if they never
        // appear, error throws IllegalStateException.
        repeat(100) {
            if ((File(app.cacheDir, "shared").listFiles()?.count { File(it, "index.json").isFile } ?: 0) >= count) {
                Thread.sleep(200)
                return
            }
            Thread.sleep(50)
        }
        error("no batch $count")
    }

    /**
     * Reads data.files from the take answer into a list of objects.
     */
    private fun MainActivity.take(): List<JSONObject> =
        call("NotenShare", "take").getJSONObject("data").getJSONArray("files").let { files ->
            (0 until files.length()).map { files.getJSONObject(it) }
        }

    @Test
    fun sharedFilesAreCopiedListedAndForgotten() {
        // The provider is registered before launch so the activity can open the shared URI.
        Robolectric.setupContentProvider(SentFiles::class.java, "test.sent")
        val controller = launch(Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, sent("one.pdf", "first")))
        val activity = controller.get()
        awaitBatches(1)
        // The retained event reaches a listener added later.
        assertTrue(activity.call("NotenShare", "addListener", JSONObject().put("eventName", "shared")).getBoolean("success"))
        val first = activity.take().single()
        val batch = first.getString("batch")
        assertEquals("Score one.pdf", first.getString("name"))
        assertEquals("application/pdf", first.getString("mimeType"))
        // The first file of a batch is stored as 000 inside its batch directory.
        assertEquals(File(app.cacheDir, "shared/$batch/000"), File(first.getString("path")))
        assertEquals("first", File(first.getString("path")).readText())

        // newIntent delivers a second share to the running activity, which makes a second batch.
        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(sent("two.txt", "second"), sent("three.pdf", "third"))))
        awaitBatches(2)
        val all = activity.take()
        // take returns files from both batches, the older batch first and each in the order it was
        // sent.
        assertEquals(listOf("Score one.pdf", "Score two.txt", "Score three.pdf"), all.map { it.getString("name") })
        // two.txt gets the intent's type, because the provider gives no type for paths that are
        // not PDFs.
        assertEquals("text/plain", all[1].getString("mimeType"))
        assertEquals("third", File(all[2].getString("path")).readText())

        // ".." is not a batch name: it would reach the whole cache.
        activity.call("NotenShare", "forget", JSONObject().put("batches", JSONArray().put(batch).put("..")))
        // Only the forgotten batch's file disappears; the other two remain exactly as before.
        assertEquals(all.drop(1).map { it.toString() }, activity.take().map { it.toString() })
    }

    @Test
    fun launchFromHistoryIgnoresTheIntent() {
        Robolectric.setupContentProvider(SentFiles::class.java, "test.sent")
        val activity = launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, sent("old.txt", "old"))
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get()
        // No batch should appear, so a fixed wait replaces polling before the empty list is
        // checked.
        Thread.sleep(300)
        assertEquals(emptyList<JSONObject>(), activity.take())
    }

    @Test
    fun manifestLetsSentAndViewedFilesReachMainActivity() {
        val file = Uri.parse("content://test.sent/a.pdf")
        // Each of these manifest filters, SEND and SEND_MULTIPLE with a type, and VIEW of a
        // content PDF, must resolve to MainActivity alone.
        for (intent in listOf(Intent(Intent.ACTION_SEND).setType("application/pdf"),
                Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png"),
                Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/pdf"))) {
            val found = app.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
            assertEquals(intent.action, listOf(MainActivity::class.java.name), found)
        }
    }
}
