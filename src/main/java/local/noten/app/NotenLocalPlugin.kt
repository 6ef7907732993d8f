/*
 * Gives a WebView page file and SQLite access inside one folder of the app's private storage. Each
 * call from the page goes to a method of Bridge, which resolves its path with file(), does the
 * work and returns a JSON envelope built by answer(). Open databases are tracked by integer
 * handles in two maps that the synchronized database methods share. A handle comes from dbOpen and
 * must be passed to dbExec, dbQuery and dbRun until dbClose drops it. Blobs, binary file data and
 * deflate input cross the bridge as base64 text.
 */
package local.noten.app

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import android.util.Base64
import android.webkit.JavascriptInterface
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.Inflater

@CapacitorPlugin(name = "NotenLocal")
class NotenLocalPlugin : Plugin() {
  /**
   * Registers the bridge under the name NotenLocal, rooted at the "local" folder inside the app's
   * files directory.
   */
  override fun load() {
    // The bridge is exposed directly on the WebView as a JavascriptInterface.
    bridge.webView.addJavascriptInterface(Bridge(File(context.filesDir, "local")), "NotenLocal")
  }

  /**
   * Every public method returns a JSON string rather than throwing, so the page always gets a
   * result it can parse.
   */
  class Bridge(private val root: File) {
    /**
     * Maps each handle to its open database; handles start at 1 and are never handed out twice,
     * because next only grows.
     */
    private val handles = HashMap<Int, SQLiteDatabase>()
    /**
     * Keyed by canonical path, so different spellings of one file can share a handle.
     */
    private val byPath = HashMap<String, Int>()
    private var next = 1

    // Resolves a relative path under the root, rejecting empty paths and "..".
    private fun file(rel: String): File {
      // For example "a/./b//c" becomes [a, b, c]; an empty path or "/" leaves nothing and is
      // rejected.
      val parts = rel.split('/').filter { it.isNotEmpty() && it != "." }
      require(parts.isNotEmpty() && ".." !in parts) { "Path outside the local folder: $rel" }
      val target = File(root, parts.joinToString(File.separator))
      val base = root.canonicalFile
      // Canonical paths resolve symlinks, so a link that points outside the root fails this check
      // even without "..".
      val resolved = target.canonicalFile
      // Also refuses the root itself, so callers can't delete or overwrite the whole folder.
      require(resolved != base && resolved.toPath().startsWith(base.toPath())) {
        "Path outside the local folder: $rel"
      }
      return target
    }

    // JSON envelopes: {value} on success, {error, missing?} on failure.
    private fun ok(value: Any? = null): String =
        JSONObject().also { if (value != null) it.put("value", value) }.toString()

    private fun fail(err: Throwable, missing: Boolean = false): String =
        JSONObject().put("error", err.message ?: err.toString())
            .also { if (missing) it.put("missing", true) }.toString()

    /**
     * With no value, ok() gives "{}"; a FileNotFoundException also sets "missing" so the page can
     * tell an absent file from other errors.
     */
    private inline fun answer(block: () -> Any?): String =
        try {
          ok(block())
        } catch (e: FileNotFoundException) {
          fail(e, missing = true)
        } catch (e: Throwable) {
          fail(e)
        }

    private fun db(handle: Int): SQLiteDatabase =
        handles[handle] ?: error("database not open")

    // Positional binds: null, booleans as 1/0, whole numbers as integers, and
    // an object wrapping base64 data for blobs.
    private fun bind(program: SQLiteProgram, params: String?) {
      if (params.isNullOrEmpty()) return
      val arr = JSONArray(params)
      for (i in 0 until arr.length()) {
        val v = arr.get(i)
        // SQLite bind indexes start at 1, so array element 0 binds to the first placeholder.
        val idx = i + 1
        when (v) {
          JSONObject.NULL -> program.bindNull(idx)
          is Boolean -> program.bindLong(idx, if (v) 1L else 0L)
          is Int -> program.bindLong(idx, v.toLong())
          is Long -> program.bindLong(idx, v)
          is Number -> {
            val d = v.toDouble()
            // For example 3.0 binds as the integer 3, while 2.5 and 1e16 bind as doubles; the
            // limit keeps the conversion to long exact.
            if (d == Math.floor(d) && Math.abs(d) < 9e15) program.bindLong(idx, d.toLong())
            else program.bindDouble(idx, d)
          }
          is JSONObject -> program.bindBlob(idx, Base64.decode(v.getString(""), Base64.NO_WRAP))
          else -> program.bindString(idx, v.toString())
        }
      }
    }

    // Blobs come back as an object wrapping base64 data.
    private fun row(cursor: Cursor): JSONObject {
      val out = JSONObject()
      for (i in 0 until cursor.columnCount) {
        val name = cursor.getColumnName(i)
        // Integers come back as Long and any other type is read as text.
        when (cursor.getType(i)) {
          Cursor.FIELD_TYPE_NULL -> out.put(name, JSONObject.NULL)
          Cursor.FIELD_TYPE_INTEGER -> out.put(name, cursor.getLong(i))
          Cursor.FIELD_TYPE_FLOAT -> out.put(name, cursor.getDouble(i))
          Cursor.FIELD_TYPE_BLOB -> out.put(name, JSONObject().put(
              "", Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)))
          else -> out.put(name, cursor.getString(i))
        }
      }
      return out
    }

    // ---- database -----------------------------------------------------------

    @JavascriptInterface @Synchronized
    fun dbOpen(path: String, readOnly: Boolean) = answer {
      val f = file(path)
      val key = f.canonicalPath
      // A read-only handle isn't reused for a read-write open.
      byPath[key]?.takeIf { readOnly || !handles[it]!!.isReadOnly }?.let {
        // Re-opening an open database ends any transaction left open on it.
        val stranded = handles[it]!!
        // endTransaction without setTransactionSuccessful rolls back, so any work left open by a
        // previous user of the handle is discarded.
        while (stranded.inTransaction()) stranded.endTransaction()
        return@answer it
      }
      val database = if (readOnly) {
        SQLiteDatabase.openDatabase(f.path, null, SQLiteDatabase.OPEN_READONLY)
      } else {
        f.parentFile?.mkdirs()
        SQLiteDatabase.openDatabase(
            f.path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY)
            .also {
              // Rollback journal instead of write-ahead logging.
              it.disableWriteAheadLogging()
              it.rawQuery("PRAGMA journal_mode = DELETE", null).use(Cursor::moveToFirst)
              it.setForeignKeyConstraintsEnabled(true)
            }
      }
      // Handles are assigned only after the open succeeds, so a failed open uses no number.
      val handle = next++
      handles[handle] = database
      byPath[key] = handle
      handle
    }

    @JavascriptInterface @Synchronized
    fun dbClose(handle: Int) = answer {
      // An unknown or already closed handle is a no-op that still reports success.
      handles.remove(handle)?.let { database ->
        byPath.entries.removeAll { it.value == handle }
        while (database.inTransaction()) database.endTransaction()
        database.close()
      }
      null
    }

    // Transaction control statements map onto the Android transaction API;
    // anything else is executed as given.
    @JavascriptInterface @Synchronized
    fun dbExec(handle: Int, sql: String) = answer {
      val database = db(handle)
      // Matching is on the whole trimmed statement, so "BEGIN DEFERRED" or a trailing semicolon
      // goes to execSQL instead.
      when (sql.trim().uppercase(Locale.ROOT)) {
        "BEGIN", "BEGIN TRANSACTION" -> database.beginTransactionNonExclusive()
        "BEGIN IMMEDIATE" -> database.beginTransactionNonExclusive()
        "COMMIT", "END", "COMMIT TRANSACTION" -> { database.setTransactionSuccessful(); database.endTransaction() }
        "ROLLBACK", "ROLLBACK TRANSACTION" -> database.endTransaction()
        else -> database.execSQL(sql)
      }
      null
    }

    @JavascriptInterface @Synchronized
    fun dbQuery(handle: Int, sql: String, params: String?) = answer {
      val db = db(handle)
      // The factory binds the parameters when the cursor's query is built, so the selection
      // arguments passed below stay null.
      val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
        bind(query, params)
        SQLiteCursor(driver, editTable, query)
      }
      val rows = JSONArray()
      db.rawQueryWithFactory(factory, sql, null, "").use { c ->
        while (c.moveToNext()) rows.put(row(c))
      }
      rows
    }

    @JavascriptInterface @Synchronized
    fun dbRun(handle: Int, sql: String, params: String?) = answer {
      db(handle).compileStatement(sql).use { statement ->
        bind(statement, params)
        val out = JSONObject()
        // The first letters pick the branch: "  insert into t" gives "INSERT", "REPLACE INTO"
        // gives "REPLACE", and "WITH x AS" gives "WITH", which falls to execute with zero changes.
        when (sql.trimStart().take(7).uppercase(Locale.ROOT).takeWhile { it.isLetter() }) {
          "INSERT", "REPLACE" -> { out.put("lastInsertRowid", statement.executeInsert()); out.put("changes", 1) }
          "UPDATE", "DELETE" -> out.put("changes", statement.executeUpdateDelete())
          else -> { statement.execute(); out.put("changes", 0) }
        }
        out
      }
    }

    // ---- filesystem ---------------------------------------------------------

    @JavascriptInterface fun fsRead(path: String) =
        answer { Base64.encodeToString(file(path).readBytes(), Base64.NO_WRAP) }

    /**
     * Reads the text in UTF-8, Kotlin's default charset.
     */
    @JavascriptInterface fun fsReadText(path: String) = answer { file(path).readText() }

    @JavascriptInterface fun fsWrite(path: String, data: String, base64: Boolean) = answer {
      val target = file(path)
      target.parentFile?.mkdirs()
      // Write to a .part file and sync it, then rename it over the target;
      // if the rename is refused, delete the target and try once more.
      val temp = File(target.path + ".part")
      // Syncing before the rename means the target is never replaced by data that has not yet
      // reached the disk.
      FileOutputStream(temp).use { out ->
        out.write(if (base64) Base64.decode(data, Base64.NO_WRAP) else data.toByteArray())
        out.fd.sync()
      }
      if (!temp.renameTo(target)) {
        target.delete()
        if (!temp.renameTo(target)) throw IOException("Couldn't write $path")
      }
      null
    }

    @JavascriptInterface fun fsAppend(path: String, data: String) = answer {
      val target = file(path)
      target.parentFile?.mkdirs()
      // Unlike fsWrite, the data here is always decoded as base64.
      FileOutputStream(target, true).use { it.write(Base64.decode(data, Base64.NO_WRAP)) }
      null
    }

    @JavascriptInterface fun fsRange(path: String, position: Double, length: Int) = answer {
      RandomAccessFile(file(path), "r").use { raf ->
        raf.seek(position.toLong())
        val buffer = ByteArray(length)
        var read = 0
        while (read < length) {
          val n = raf.read(buffer, read, length - read)
          if (n < 0) break
          read += n
        }
        Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)
      }
    }

    @JavascriptInterface fun fsSize(path: String) = answer {
      val f = file(path)
      // A missing file reports -1 rather than an error.
      if (f.exists()) f.length() else -1L
    }

    @JavascriptInterface fun fsRm(path: String) = answer {
      // Removes directories with their contents as well; a missing path is not an error.
      file(path).takeIf { it.exists() }?.deleteRecursively()
      null
    }

    // Moves a file, replacing any existing target; the target stays when the source is missing.
    @JavascriptInterface fun fsRename(from: String, to: String) = answer {
      val src = file(from)
      val dst = file(to)
      dst.parentFile?.mkdirs()
      // When the source is missing, the target is left alone and renameTo fails, so the call
      // reports an error.
      if (src.exists() && dst.exists()) dst.delete()
      if (!src.renameTo(dst)) throw IOException("Couldn't rename $from")
      null
    }

    @JavascriptInterface fun fsCopy(from: String, to: String) = answer {
      val dst = file(to)
      dst.parentFile?.mkdirs()
      // Overwrite lets the copy replace an existing target.
      file(from).copyTo(dst, overwrite = true)
      null
    }

    @JavascriptInterface fun fsList(path: String) = answer {
      JSONArray().also { out ->
        file(path).listFiles()?.filter(File::isFile)?.forEach {
          out.put(JSONObject().put("name", it.name).put("size", it.length()).put("modified", it.lastModified()))
        }
      }
    }

    // ---- integrity ----------------------------------------------------------

    @JavascriptInterface fun sha256(data: String, base64: Boolean) = answer {
      val bytes = if (base64) Base64.decode(data, Base64.NO_WRAP) else data.toByteArray()
      // Each byte becomes two lowercase hex digits, so the digest is 64 characters long.
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    @JavascriptInterface fun inflateRaw(data: String) = answer {
      // The true flag selects raw deflate data with no zlib header or checksum.
      val inflater = Inflater(true)
      try {
        inflater.setInput(Base64.decode(data, Base64.NO_WRAP))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        while (!inflater.finished()) {
          val n = inflater.inflate(buffer)
          // A zero-byte result that needs more input or a dictionary means no further progress is
          // possible, so the loop stops and returns what was inflated so far.
          if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
          out.write(buffer, 0, n)
        }
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
      } finally {
        // end() frees the inflater's native memory on success and on failure.
        inflater.end()
      }
    }
  }
}
