/*
 * Drives the message form and the programme schedule through the main screen's drawer. Each test
 * gets its own seed, storage folder and local stream server. launch() seeds the station settings
 * plus three programmes and opens MainActivity. open() picks a drawer entry and returns the view
 * of the fragment in frameLayout, which the tests then fill, click and inspect. Every seed is a
 * new file, and FirebaseFirestore keeps one instance per seed path, so messages() starts empty in
 * every test and reads back exactly what that test sent.
 */
package com.evnevia.radiofmhorizonte

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.evnevia.radiofmhorizonte.adapter.ProgAdapter
import com.evnevia.radiofmhorizonte.fragments.FragmentSendMessage
import com.evnevia.radiofmhorizonte.services.RecordManager
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/** The schedule and the message form, opened from the drawer. */
@RunWith(RobolectricTestRunner::class)
class SectionsTest {
    /**
     * The stream has no title, so it never answers with ICY metadata; it only has to answer 200 at
     * the radio URL the settings name.
     */
    private val server = LocalServer().apply { stream("/stream", null) }
    private val host = Host()
    private val storage = Files.createTempDirectory("storage").toFile()
    private lateinit var main: MainActivity

    @After
    fun close() = server.close()

    private fun launch() {
        System.setProperty("firebase.storage.dir", storage.path)
        // Timestamps 1, 3 and 2 go to p1, p2 and p3, so newest first gives p2, p3, p1. The path
        // reuses the same id segment as the settings paths.
        seed(settings(server.url) + (1..3).associate {
            "programas/BXEgltc3QfNOnhYEyYwuhavS9QR2/programas/p$it" to mapOf("horario" to "$it:00", "descripcion" to "Programa $it", "timestamp" to listOf(1, 3, 2)[it - 1])
        })
        main = host.launch(MainActivity::class.java)
    }

    private fun open(position: Int): View {
        launch()
        // Position 0 is the logo entry, so 1 opens the message form and 2 the schedule, the order
        // StartTest's drawer test checks.
        main.listMenu.performItemClick(null, position, 0)
        host.run(0)
        return main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.view!!
    }

    /**
     * The Task is already complete when get() returns here, so result can be read without waiting.
     */
    private fun messages() = FirebaseFirestore.getInstance().collection("messages")
        .document("BXEgltc3QfNOnhYEyYwuhavS9QR2").collection("messages").get().result!!.documents

    private fun toast(id: Int) = host.run { ShadowToast.showedToast(main.getString(id)) }

    private fun View.fill(name: String, email: String, msg: String) {
        findViewById<EditText>(R.id.name).setText(name)
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.msg).setText(msg)
        // Each call submits once, so filling twice, as the incomplete-form test does, makes two
        // separate attempts.
        findViewById<View>(R.id.submit).performClick()
    }

    /** Starts a recording and ends it; [bytes] stand for what the microphone would have written. */
    private fun View.record(bytes: ByteArray?): RecordManager {
        findViewById<View>(R.id.formAudio).performClick()
        assertEquals(main.getString(R.string.msg_record_started), ShadowToast.getTextOfLatestToast())
        val fragment = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as FragmentSendMessage
        // The recorder is private to the fragment, so reflection fetches it to learn lastFileUri,
        // the file the recording goes to.
        val recorder = FragmentSendMessage::class.java.getDeclaredField("recordManager")
            .apply { isAccessible = true }.get(fragment) as RecordManager
        // With null nothing is written there, which the upload test relies on to make the
        // recording fail to upload.
        bytes?.let { File(recorder.lastFileUri.path!!).writeBytes(it) }
        findViewById<View>(R.id.formAudio).performClick()
        assertEquals(main.getString(R.string.msg_grabacion_finalizada), ShadowToast.getTextOfLatestToast())
        return recorder
    }

    @Test
    fun theScheduleListsTheNewestFirst() {
        val view = open(2)
        host.run(0)
        val adapter = view.findViewById<RecyclerView>(R.id.list).adapter as ProgAdapter
        assertEquals(listOf("Programa 2", "Programa 3", "Programa 1"), adapter.data.map { it.descripcion })
        assertEquals(View.GONE, view.findViewById<ProgressBar>(R.id.progress).visibility)
    }

    @Test
    fun aScheduleLeftBeforeItLoadsIsLeftAlone() {
        launch()
        // The schedule opens and the form replaces it at once, each transaction run immediately,
        // before the schedule's read can report back.
        for (position in listOf(2, 1)) {
            main.listMenu.performItemClick(null, position, 0)
            main.supportFragmentManager.executePendingTransactions()
        }
        host.run(0)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayout) is FragmentSendMessage)
    }

    @Test
    fun aScheduleThatCantLoadSaysSo() {
        launch()
        // Switched after launch, so the main screen has already loaded from the good seed. The
        // schedule's getInstance then gets a new instance whose load of the missing file fails,
        // and read turns that failure into a failed Task.
        System.setProperty("firestore.seed", "/nonexistent/seed.json")
        main.listMenu.performItemClick(null, 2, 0)
        assertTrue(toast(R.string.msg_sww))
    }

    @Test
    fun anIncompleteFormIsMarkedAndNotSent() {
        val form = open(1)
        // Empty email and message are marked through their hints. The name may be empty, as the
        // recording test below sends none.
        form.fill("Ana", "", "")
        assertEquals(main.getString(R.string.form_email_error), form.findViewById<EditText>(R.id.email).hint)
        assertEquals(main.getString(R.string.form_msg_error), form.findViewById<EditText>(R.id.msg).hint)
        form.fill("Ana", "ana@", "Hola")
        assertTrue(toast(R.string.msg_type_correct_email))
        host.run(200)
        assertTrue(messages().isEmpty())
    }

    @Test
    fun aFormWithAPhotoAndARecordingIsStoredAndCleared() {
        val form = open(1)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without a resolver for ACTION_IMAGE_CAPTURE the photo button only shows msg_sww, so a
        // fake camera is registered first.
        shadowOf(main.packageManager).addResolveInfoForIntent(camera,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camara"; name = "Camara" } })
        form.findViewById<View>(R.id.formImagen).performClick()
        host.run(0)
        val capture = host.external.single { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", photo))
        form.record(byteArrayOf(1, 2, 3))

        form.fill("Ana", "ana@example.com", "Hola radio")
        assertTrue(toast(R.string.msg_sent))
        val message = messages().single().data!!
        assertEquals(listOf("Ana", "ana@example.com", "Hola radio", false),
            listOf(message["name"], message["email"], message["msg"], message["read"]))
        assertTrue(message.keys.containsAll(listOf("timestamp", "datelocal", "dategmt")))
        // The photo's stored file must be non-empty, and the recording's stored file must hold
        // exactly the three bytes written into the recorder's file.
        assertTrue(File(Uri.parse(message["image-url"] as String).path!!).length() > 0)
        assertEquals(listOf<Byte>(1, 2, 3), File(Uri.parse(message["record-url"] as String).path!!).readBytes().toList())
        assertEquals("", form.findViewById<EditText>(R.id.msg).text.toString())
        assertTrue(form.findViewById<EditText>(R.id.email).isEnabled)
    }

    @Test
    fun aRecordingThatCantBeUploadedLeavesItOut() {
        val form = open(1)
        form.record(null)
        form.fill("", "ana@example.com", "Hola")
        assertTrue(toast(R.string.msg_record_not_sent))
        val message = messages().single().data!!
        assertFalse("record-url" in message)
        assertFalse("image-url" in message)
    }

    @Test
    fun withoutACameraThePhotoButtonSaysSo() {
        val form = open(1)
        form.findViewById<View>(R.id.formImagen).performClick()
        assertEquals(main.getString(R.string.msg_sww), ShadowToast.getTextOfLatestToast())
    }
}
