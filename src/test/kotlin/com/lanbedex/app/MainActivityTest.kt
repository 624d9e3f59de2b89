/*
 * Robolectric tests that drive MainActivity through its WebView. They call the page's private
 * "Android" bridge by reflection, then check what comes back: the Android side effects (files,
 * MediaStore rows, chooser intents, padding) and the last JavaScript the activity evaluated.
 * Bridge work that runs on another thread is awaited by idling the main looper until the expected
 * script appears.
 */
package com.lanbedex.app

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit makes a new instance for each test, so each test starts from a freshly created, started
   * and resumed activity.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  /**
   * The layout is taken by position: the first child of the content view is the padded root, and
   * the root's first child is the WebView.
   */
  private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
  private val webView = root.getChildAt(0) as WebView
  private val web = shadowOf(webView)
  private val resolver = shadowOf(activity.contentResolver)

  // FileProvider keeps its roots in a static cache, while each test gets a new data folder.
  @After fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as HashMap<*, *>).clear()
  }

  // The Bridge is private, so it is called the way the page calls it: by name.
  private fun call(name: String, vararg args: Any?): Any? {
    val bridge = web.getJavascriptInterface("Android")
    val m = bridge.javaClass.declaredMethods.first { it.name == name }
    m.isAccessible = true
    return m.invoke(bridge, *args)
  }

  // Waits for a Bridge thread to post its answer back to the main looper.
  private fun awaitJs(expected: String) {
    // Polls for up to 500 rounds of 10 ms, about five seconds, before failing with the last script
    // seen.
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (web.lastEvaluatedJavascript == expected) return
      Thread.sleep(10)
    }
    assertEquals(expected, web.lastEvaluatedJavascript)
  }

  // The folders of what MediaStore holds under uri.
  private fun folders(uri: Uri): List<String> =
    activity.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use { c ->
      generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

  /**
   * Takes the next started activity, checks that it is a chooser, and returns the intent it wraps.
   */
  private fun chosen(): Intent {
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
  }

  @Test fun startLoadsBundledPageWithBridgeAndPushesInsets() {
    assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
    // The bundled page must define TN, the object that every pushed script calls.
    assertTrue(activity.assets.open("index.html").use { String(it.readBytes()) }.contains("var TN"))
    assertNotNull(web.getJavascriptInterface("Android"))
    // Clears the push made at start; the page then loads again, now with the client's callbacks.
    webView.evaluateJavascript("", null)
    web.performSuccessfulPageLoadClientCallbacks()
    webView.loadUrl(web.lastLoadedUrl)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("window.TN&&TN.insets(0,0,0,0,0)", web.lastEvaluatedJavascript)
  }

  @Test fun notesSaveLoadAndFallBackToBackup() {
    // With no notes file, load gives an empty string.
    assertEquals("", call("load"))
    assertEquals(true, call("save", "[1]"))
    assertEquals("[1]", call("load"))
    assertEquals(true, call("save", "{\"a\":2}"))
    // A save first copies the previous contents into the backup, so after saving {"a":2} the
    // backup holds [1].
    assertEquals("[1]", File(activity.filesDir, "notes.bak.json").readText())
    File(activity.filesDir, "notes.json").writeText("[broken")
    // Unparsable main contents fall back to the backup.
    assertEquals("[1]", call("load"))
    File(activity.filesDir, "notes.bak.json").writeText("")
    // An empty backup leaves nothing to fall back to, so load gives an empty string again.
    assertEquals("", call("load"))
    // A directory in place of the temporary file makes the write fail, and save reports false.
    File(activity.filesDir, "notes.tmp").mkdir()
    assertEquals(false, call("save", "[3]"))
  }

  @Test fun shareSendsTextChooser() {
    call("share", "Title", "Body")
    shadowOf(Looper.getMainLooper()).idle()
    val send = chosen()
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("text/plain", send.type)
    assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
    assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun shareImagesSharesPagesAndSavesToGallery() {
    val png = "iVBORw0KGgo="
    // Two pages give the files _1.png and _2.png, a SEND_MULTIPLE chooser with matching clip data,
    // and one gallery row per page.
    call("shareImages", "[\"$png\",\"$png\"]", "note")
    awaitJs("TN.picDone(2,2)")
    val send = chosen()
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
    val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals(2, uris.size)
    assertTrue(uris.all { it.toString().startsWith("content://com.lanbedex.app.files/") })
    assertTrue(uris[0].path!!.endsWith("_1.png") && uris[1].path!!.endsWith("_2.png"))
    assertEquals(2, send.clipData!!.itemCount)
    assertEquals(listOf("Pictures/TechNotes", "Pictures/TechNotes"), folders(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))

    call("shareImages", "[\"$png\"]", "one")
    awaitJs("TN.picDone(1,1)")
    val single = chosen()
    assertEquals(Intent.ACTION_SEND, single.action)
    // A single page is sent as ACTION_SEND, named TechNote_<name>_<8-digit date>_<6-digit
    // time>.png.
    assertTrue(single.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!.matches(Regex(".*/TechNote_one_\\d{8}_\\d{6}\\.png")))

    call("shareImages", "not json", "note")
    // Input that is not JSON produces picDone(-1,0).
    awaitJs("TN.picDone(-1,0)")
  }

  @Test fun exportSharesFileAndSavesToDownloads() {
    call("exportFile", "TechNotes_backup_20261216.json", "[1]")
    awaitJs("TN.exportDone(true)")
    val send = chosen()
    assertEquals("application/json", send.type)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The shared file keeps the given name under the provider's share path.
    assertEquals("content://com.lanbedex.app.files/share/TechNotes_backup_20261216.json", uri.toString())
    val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    assertEquals(listOf("Download/TechNotes"), folders(downloads))
    // The one Downloads row written has id 1, and reading it gives back the exported text.
    val saved = activity.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, 1))!!
    assertEquals("[1]", saved.use { String(it.readBytes()) })
  }

  @Test fun importHandsPickedTextOrEmptyOnError() {
    val uri = Uri.parse("content://docs/backup.json")
    fun pick() {
      call("importFile")
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowOf(activity).nextStartedActivityForResult
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    resolver.registerInputStream(uri, "[{\"t\":\"a\"}]".byteInputStream())
    pick()
    // The picked text reaches the page as an escaped JavaScript string literal.
    awaitJs("TN.imported(\"[{\\\"t\\\":\\\"a\\\"}]\")")

    // A stream that throws on every read makes the import hand the page an empty string.
    resolver.registerInputStream(uri, object : InputStream() { override fun read(): Int = throw IOException() })
    pick()
    awaitJs("TN.imported(\"\")")
  }

  @Test fun backFinishesUnlessPageAnswersTrue() {
    activity.onBackPressedDispatcher.onBackPressed()
    assertEquals("window.TN?TN.back():false", web.lastEvaluatedJavascript)
    // Only the page's answer "true" keeps the activity alive; here "null" finishes it.
    web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    assertFalse(activity.isFinishing)
    web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
    assertTrue(activity.isFinishing)
  }

  @Test fun pauseRequestsFlush() {
    controller.pause()
    // Pausing asks the page to flush, so unsaved notes can be written before the app leaves.
    assertEquals("window.TN&&TN.flush()", web.lastEvaluatedJavascript)
  }

  @Test fun hapticPerformsLongPress() {
    call("haptic")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(HapticFeedbackConstants.LONG_PRESS, web.lastHapticFeedbackPerformed())
  }

  /**
   * At xhdpi one dp is two pixels: the 96 px top bar becomes 48 and the 64 px bottom bar becomes
   * 32.
   */
  @Config(qualifiers = "xhdpi")
  @Test fun keyboardPadsRootAndPushesInsetsInDp() {
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 64))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600))
      .build()
    root.dispatchApplyWindowInsets(insets.toWindowInsets())
    // With the keyboard open, the root is padded by the keyboard's full 600 px. The fourth pushed
    // value drops to 0 and the last one becomes 1.
    assertEquals(600, root.paddingBottom)
    assertEquals("window.TN&&TN.insets(48,0,0,0,1)", web.lastEvaluatedJavascript)

    val closed = WindowInsetsCompat.Builder(insets).setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE).build()
    root.dispatchApplyWindowInsets(closed.toWindowInsets())
    // Closing the keyboard removes the padding, restores the bottom value to 32 and sets the last
    // value back to 0.
    assertEquals(0, root.paddingBottom)
    assertEquals("window.TN&&TN.insets(48,0,0,32,0)", web.lastEvaluatedJavascript)
  }
}
