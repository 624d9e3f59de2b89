/*
 * Hosts one full-screen WebView that loads a bundled HTML page and exposes a native Bridge object
 * to its script as window.Android. The page drives note storage, sharing, export and import
 * through Bridge calls. Native code answers by evaluating calls on the page's TN object: insets,
 * imported text, picture and export results, back handling and a flush before pausing. Notes live
 * in notes.json with notes.bak.json as a fallback, and load and save both lock on the activity.
 * Slow work runs on plain threads and returns to the UI thread before touching the WebView or
 * starting a share sheet.
 */
package com.lanbedex.app

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  private lateinit var web: WebView
  /**
   * Five comma-separated dp integers spliced verbatim into TN.insets: top, left, right, bottom,
   * then a 0/1 keyboard flag; kept so pushInsets can resend them after each page load.
   */
  private var insetsJs = "0,0,0,0,0"
  private val notesFile by lazy { File(filesDir, "notes.json") }
  private val backupFile by lazy { File(filesDir, "notes.bak.json") }
  /**
   * Registered as a field so it exists before the activity starts. The picked document is read off
   * the UI thread, and a read error or null stream becomes an empty string, so TN.imported always
   * receives a string.
   */
  private val pickImport = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    uri ?: return@registerForActivityResult
    Thread {
      val txt = try { contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } } catch (e: Exception) { null }
      // JSONObject.quote wraps and escapes the text as a JSON string literal before it is spliced
      // into the script call.
      runOnUiThread { web.evaluateJavascript("TN.imported(" + JSONObject.quote(txt ?: "") + ")", null) }
    }.start()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Drawing edge to edge leaves all inset handling to the listener below.
    WindowCompat.setDecorFitsSystemWindows(window, false)

    val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#03060A")) }
    web = WebView(this).apply {
      setBackgroundColor(Color.parseColor("#03060A"))
      settings.javaScriptEnabled = true
      settings.allowFileAccess = true
      settings.domStorageEnabled = true
      // Methods annotated with JavascriptInterface are called on a WebView background thread, not
      // the UI thread, which is why Bridge methods that touch views or start activities post
      // through runOnUiThread.
      addJavascriptInterface(Bridge(), "Android")
      webViewClient = object : WebViewClient() {
        // Resends the last insets once the page has loaded, since earlier pushes are dropped while
        // TN is undefined.
        override fun onPageFinished(view: WebView, url: String) { pushInsets() }
      }
    }
    root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    setContentView(root)

    // Keep the WebView above the keyboard; results are pushed to JS.
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
      val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
      val safe = insets.getInsets(WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars())
      // Padding the bottom by the keyboard height shrinks the WebView so the page stays above the
      // keyboard.
      v.setPadding(0, 0, 0, ime.bottom)
      val d = resources.displayMetrics.density
      val keyb = if (ime.bottom > 0) 1 else 0
      // Pixels are divided by density to get dp. For example, a 132 px status bar at density 2.75
      // gives a top of 48. While the keyboard is up, bottom is sent as 0 because the padding
      // already lifts the view, and the flag is 1.
      insetsJs = "${(safe.top / d).toInt()},${(safe.left / d).toInt()},${(safe.right / d).toInt()},${if (keyb == 1) 0 else (safe.bottom / d).toInt()},$keyb"
      pushInsets()
      insets
    }
    hideSystemBars()

    web.loadUrl("file:///android_asset/index.html")

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // The callback gets the result as JSON text, so only a literal true from TN.back keeps the
        // activity open. Returns of false or undefined, or a missing TN, all finish it.
        web.evaluateJavascript("window.TN?TN.back():false") { res ->
          if (res != "true") finish()
        }
      }
    })
  }

  /**
   * The window.TN&& guard makes this a no-op until the page script has defined TN.
   */
  private fun pushInsets() { web.evaluateJavascript("window.TN&&TN.insets($insetsJs)", null) }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    // Hides the bars again after a swipe revealed them or another window held focus.
    super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars()
  }

  override fun onResume() { super.onResume(); web.onResume() }
  /**
   * Flush is requested before the WebView is paused. evaluateJavascript is asynchronous, so this
   * does not wait for it to finish.
   */
  override fun onPause() { web.evaluateJavascript("window.TN&&TN.flush()", null); web.onPause(); super.onPause() }

  private inner class Bridge {
    @JavascriptInterface
    fun load(): String = synchronized(this@MainActivity) { readValid(notesFile) ?: readValid(backupFile) ?: "" }

    @JavascriptInterface
    fun save(json: String): Boolean = synchronized(this@MainActivity) {
      try {
        val tmp = File(filesDir, "notes.tmp"); tmp.writeText(json)
        if (readValid(notesFile) != null) notesFile.copyTo(backupFile, overwrite = true)
        if (!tmp.renameTo(notesFile)) { tmp.copyTo(notesFile, overwrite = true); tmp.delete() }
        true
      } catch (e: Exception) { false }
    }

    @JavascriptInterface
    fun haptic() { runOnUiThread { web.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) } }

    @JavascriptInterface
    fun share(subject: String, text: String) {
      runOnUiThread {
        val send = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_SUBJECT, subject)
          putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(send, "Share note"))
      }
    }

    // base64 PNG pages -> one or more shareable images.
    // Multi-page notes are sent as a single SEND_MULTIPLE with numbered names.
    // Every page is also saved to Pictures/TechNotes (MediaStore).
    @JavascriptInterface
    fun shareImages(json: String, baseName: String) {
      Thread {
        try {
          // Each array element is one page's base64-encoded PNG.
          val pages = JSONArray(json)
          val dir = File(cacheDir, "share").apply { mkdirs() }
          // Empties the shared cache folder, which also removes files left by earlier exports.
          dir.listFiles()?.forEach { it.delete() }
          val uris = ArrayList<Uri>()
          // One timestamp is shared by every page of a single call.
          val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
          var saved = 0
          for (i in 0 until pages.length()) {
            val bytes = Base64.decode(pages.getString(i), Base64.DEFAULT)
            // Zero-padded page suffix, only when there is more than one page.
            val page = if (pages.length() > 1) "_" + (i + 1).toString().padStart(pages.length().toString().length, '0') else ""
            val fname = "TechNote_${baseName}_$stamp$page.png"
            val f = File(dir, fname)
            f.writeBytes(bytes)
            // getUriForFile throws if no FileProvider with this authority covers the cache folder;
            // the catch below then reports failure.
            uris += FileProvider.getUriForFile(this@MainActivity, "${packageName}.files", f)
            // A failed gallery insert does not stop sharing; it only lowers the saved count.
            if (saveToGallery(fname, bytes)) saved++
          }
          runOnUiThread {
            val send = if (uris.size == 1)
              Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else
              Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            send.type = "image/png"
            // ClipData carries every page Uri so the read grant covers all of them.
            send.clipData = ClipData.newUri(contentResolver, "note", uris[0]).apply {
              for (k in 1 until uris.size) addItem(ClipData.Item(uris[k]))
            }
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Reports how many pages reached the gallery and how many were shared; the catch path
            // sends -1 to mark total failure.
            web.evaluateJavascript("TN.picDone($saved," + uris.size + ")", null)
            startActivity(Intent.createChooser(send, "Share note picture"))
          }
        } catch (e: Exception) {
          runOnUiThread { web.evaluateJavascript("TN.picDone(-1,0)", null) }
        }
      }.start()
    }

    // Backup file -> share sheet AND Downloads/TechNotes (MediaStore).
    @JavascriptInterface
    fun exportFile(name: String, json: String) {
      Thread {
        try {
          val bytes = json.toByteArray(Charsets.UTF_8)
          val dir = File(cacheDir, "share").apply { mkdirs() }
          val f = File(dir, name)
          f.writeBytes(bytes)
          val uri = FileProvider.getUriForFile(this@MainActivity, "${packageName}.files", f)
          // The cached copy feeds the share sheet, while a separate copy goes to Downloads; saved
          // reports only the Downloads result.
          val saved = saveToDownloads(name, bytes)
          runOnUiThread {
            val send = Intent(Intent.ACTION_SEND).apply {
              type = "application/json"
              putExtra(Intent.EXTRA_STREAM, uri)
              putExtra(Intent.EXTRA_SUBJECT, "Tech Notes backup")
              // ClipData for grant propagation (see shareImages).
              clipData = ClipData.newUri(contentResolver, name, uri)
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            web.evaluateJavascript("TN.exportDone($saved)", null)
            startActivity(Intent.createChooser(send, "Export notes"))
          }
        } catch (e: Exception) {
          runOnUiThread { web.evaluateJavascript("TN.exportDone(false)", null) }
        }
      }.start()
    }

    // Let the user pick a document; its text is handed to TN.imported.
    @JavascriptInterface
    fun importFile() { runOnUiThread { pickImport.launch(arrayOf("*/*")) } }
  }

  // Save a PNG into Pictures/TechNotes via MediaStore. Returns true on success.
  private fun saveToGallery(name: String, bytes: ByteArray): Boolean = try {
    val cv = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, name)
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TechNotes")
    }
    // A null insert or a null output stream both return false without throwing.
    val u = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
    contentResolver.openOutputStream(u)?.use { it.write(bytes) } ?: return false
    true
  } catch (e: Exception) { false }

  // Return text only if it parses as JSON (guards corrupt files).
  private fun readValid(f: File): String? = try {
    // The raw text is returned unchanged, and parsing serves only as validation. Text starting
    // with [ is checked as an array and anything else as an object, so an empty file yields null.
    if (!f.exists()) null else f.readText().also {
      val t = it.trim()
      if (t.startsWith("[")) JSONArray(t) else JSONObject(t)
    }
  } catch (e: Exception) { null }

  // Save a file to Downloads/TechNotes via MediaStore. Returns true on success.
  private fun saveToDownloads(name: String, bytes: ByteArray): Boolean = try {
    val cv = ContentValues().apply {
      put(MediaStore.Downloads.DISPLAY_NAME, name)
      put(MediaStore.Downloads.MIME_TYPE, "application/json")
      put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/TechNotes")
    }
    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return false
    contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
    true
  } catch (e: Exception) { false }

  private fun hideSystemBars() {
    val c = WindowInsetsControllerCompat(window, window.decorView)
    c.hide(WindowInsetsCompat.Type.systemBars())
    // An edge swipe shows the bars temporarily, and they hide again without app code.
    c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
  }
}
