/*
 * Drives the NotenLocal WebView interface directly with the string arguments a page would pass,
 * and reads each JSON answer, which carries either a value or an error field. Database tests open
 * integer handles on files that land under local/ in the app's files directory, then run
 * statements, query, close and reopen them. File tests write, read, move and delete relative paths
 * and probe missing and escaping ones. The last tests cover SHA-256 and raw inflation with base64
 * payloads.
 */
package local.noten.app

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.Deflater

// Calls the NotenLocal interface object on the launched activity's WebView, as the page does.
@RunWith(RobolectricTestRunner::class)
class NotenLocalTest {
    /**
     * Built on first use, so each test method works with its own launched activity.
     */
    private val activity by lazy { launch().get() }
    private val local by lazy {
        shadowOf(activity.webView).getJavascriptInterface("NotenLocal") as NotenLocalPlugin.Bridge
    }

    /**
     * Unwraps a success answer: the test fails, with the raw answer as message, if an error field
     * is present; otherwise value is returned, and opt gives null when it is absent.
     */
    private fun value(answer: String): Any? =
        JSONObject(answer).also { assertTrue(answer, !it.has("error")) }.opt("value")

    /**
     * Asserts the answer is a failure and returns the whole object, so callers can inspect fields
     * such as missing.
     */
    private fun error(answer: String): JSONObject =
        JSONObject(answer).also { assertTrue(answer, it.has("error")) }

    /**
     * Row count of table t, read from the first row of a query whose single column is aliased n.
     */
    private fun count(handle: Int) =
        (value(local.dbQuery(handle, "SELECT count(*) AS n FROM t", null)) as JSONArray).getJSONObject(0).getInt("n")

    @Test
    fun databaseBindsRunsAndQueries() {
        // Second argument false opens read-write; the answer is the integer handle every later
        // call takes.
        val handle = value(local.dbOpen("db/notes.sqlite", false)) as Int
        assertTrue(File(activity.filesDir, "local/db/notes.sqlite").isFile)
        value(local.dbExec(handle, "CREATE TABLE t (n, b, i, r, s, data)"))
        val insert = "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?)"
        // Parameters arrive as one JSON array string; an object with an empty key and base64 text
        // writes a blob, and the query below returns it in the same shape.
        val run = value(local.dbRun(handle, insert, """[null, true, 42, 1.5, "text", {"": "AQID"}]""")) as JSONObject
        assertEquals("""{"lastInsertRowid":1,"changes":1}""", run.toString())
        value(local.dbRun(handle, insert, """[1, false, 7, 2.5, "other", null]"""))
        val rows = value(local.dbQuery(handle, "SELECT * FROM t WHERE s = ?", """["text"]"""))
        // Booleans come back as integers, true as 1, and columns keep the table's order.
        assertEquals("""[{"n":null,"b":1,"i":42,"r":1.5,"s":"text","data":{"":"AQID"}}]""", rows.toString())
        // The update touches both inserted rows, so changes is 2.
        assertEquals(2, (value(local.dbRun(handle, "UPDATE t SET i = i + 1", null)) as JSONObject).getInt("changes"))
        value(local.dbClose(handle))
    }

    @Test
    fun databaseOpensTransactionsAndErrors() {
        // A read-only open (true) of a missing file fails and must not create the file.
        error(local.dbOpen("missing.sqlite", true))
        assertTrue(!File(activity.filesDir, "local/missing.sqlite").exists())
        val handle = value(local.dbOpen("t.sqlite", false)) as Int
        value(local.dbExec(handle, "CREATE TABLE t (x)"))
        // A transaction left open is ended by a second open of the same path.
        value(local.dbExec(handle, "BEGIN"))
        value(local.dbRun(handle, "INSERT INTO t VALUES (1)", null))
        // "./t.sqlite" resolves to the same file, so the existing handle is returned, and the
        // insert from the open transaction is no longer there.
        assertEquals(handle, value(local.dbOpen("./t.sqlite", false)))
        assertEquals(0, count(handle))
        value(local.dbExec(handle, "BEGIN"))
        value(local.dbRun(handle, "INSERT INTO t VALUES (1)", null))
        value(local.dbExec(handle, "COMMIT"))
        value(local.dbExec(handle, "BEGIN"))
        value(local.dbRun(handle, "INSERT INTO t VALUES (2)", null))
        value(local.dbExec(handle, "ROLLBACK"))
        // Only the committed row remains; the rolled-back insert of 2 is gone.
        assertEquals(1, count(handle))
        value(local.dbClose(handle))
        // A closed handle no longer works: any call with it answers with an error.
        error(local.dbQuery(handle, "SELECT 1", null))
        // A read-write open after a read-only one of the same path can write.
        value(local.dbOpen("t.sqlite", true))
        val writable = value(local.dbOpen("t.sqlite", false)) as Int
        // This insert succeeding shows the read-write open did not reuse the read-only connection.
        value(local.dbRun(writable, "INSERT INTO t VALUES (3)", null))
    }

    @Test
    fun filesWriteReadAndMove() {
        // The third argument marks the content as base64: false writes the text as is, true
        // decodes it first.
        value(local.fsWrite("a/text.txt", "hello", false))
        value(local.fsWrite("a/data.bin", "AAECAwQF", true))
        value(local.fsAppend("a/data.bin", "BgcI"))
        assertEquals("hello", value(local.fsReadText("a/text.txt")))
        assertEquals("AAECAwQFBgcI", value(local.fsRead("a/data.bin")))
        assertEquals("AgMEBQ==", value(local.fsRange("a/data.bin", 2.0, 4)))
        // Starting at 7 and asking for 10 bytes runs past the end of the 9-byte file, yet it
        // answers with the bytes that remain rather than an error.
        assertEquals("Bwg=", value(local.fsRange("a/data.bin", 7.0, 10)))
        // The size of 9 is the written data plus the appended part.
        assertEquals(9, value(local.fsSize("a/data.bin")))
        val list = value(local.fsList("a")) as JSONArray
        assertEquals(setOf("text.txt", "data.bin"), (0 until list.length()).map { list.getJSONObject(it).getString("name") }.toSet())
        // Renaming onto an existing file replaces it, so text.txt now holds the binary content.
        value(local.fsRename("a/data.bin", "a/text.txt"))
        assertEquals("AAECAwQFBgcI", value(local.fsRead("a/text.txt")))
        // The copy succeeds although b/ did not exist, so missing parent directories are created.
        value(local.fsCopy("a/text.txt", "b/copy.bin"))
        assertEquals(9, value(local.fsSize("b/copy.bin")))
        // Removing a directory deletes its contents too; the size of a path that no longer exists
        // is -1, not an error.
        value(local.fsRm("a"))
        assertEquals(-1, value(local.fsSize("a/text.txt")))
    }

    @Test
    fun filesMissingAndOutsidePaths() {
        // A missing file is an error flagged with missing true, whereas fsSize answers -1 for the
        // same case.
        assertTrue(error(local.fsRead("none.bin")).getBoolean("missing"))
        assertEquals(-1, value(local.fsSize("none.bin")))
        // A path climbing out of the root and an empty path are both refused with an ordinary
        // error lacking the missing flag.
        for (path in listOf("../escape.txt", "")) {
            assertTrue(path, !error(local.fsWrite(path, "x", false)).has("missing"))
        }
        assertTrue(!File(activity.filesDir, "escape.txt").exists())
    }

    @Test
    fun sha256OfTextAndData() {
        val hello = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"
        // The same digest is expected whether the input is given as text or, with true, as base64
        // bytes.
        assertEquals(hello, value(local.sha256("hello", false)))
        assertEquals(hello, value(local.sha256("aGVsbG8=", true)))
    }

    @Test
    fun inflateRawGivesOriginalBytes() {
        val plain = "Noten ".repeat(5000).toByteArray()
        // With nowrap true, Deflater emits raw deflate data without a zlib header, which is the
        // form inflateRaw takes.
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true).apply { setInput(plain); finish() }
        // The repetitive input compresses far below its size, so one deflate call into a buffer of
        // the input's length holds all of it, and copyOf trims the buffer to the count written.
        val packed = ByteArray(plain.size).let { it.copyOf(deflater.deflate(it)) }
        val out = value(local.inflateRaw(Base64.encodeToString(packed, Base64.NO_WRAP))) as String
        // The round trip compares bytes, not text.
        assertTrue(plain.contentEquals(Base64.decode(out, Base64.NO_WRAP)))
    }
}
