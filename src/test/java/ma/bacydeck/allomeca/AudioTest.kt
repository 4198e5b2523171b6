package ma.bacydeck.allomeca

import android.Manifest
import android.util.Base64
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AudioTest : AppTest() {
    private val recording get() = File(app.cacheDir, "audio_recording.m4a")

    @Test
    fun recordingReachesThePageAsBase64() {
        grant(Manifest.permission.RECORD_AUDIO)
        val activity = start().get()
        activity.deliver("""{"type":"RECORD_AUDIO_START"}""")
        recording.writeBytes(byteArrayOf(1, 2, 3, 4)) // what the microphone would have written
        activity.deliver("""{"type":"RECORD_AUDIO_STOP"}""")
        val recorded = activity.emitted("AUDIO_RECORDED").single()!!
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), Base64.decode(recorded.getString("base64"), Base64.DEFAULT))
        assertEquals("audio/mp4", recorded.getString("mimeType"))
        assertEquals(false, recording.exists())
    }

    @Test
    fun untrustedPageEndsTheRecording() {
        grant(Manifest.permission.RECORD_AUDIO)
        val activity = start().get()
        activity.deliver("""{"type":"RECORD_AUDIO_START"}""")
        recording.writeBytes(byteArrayOf(5))
        activity.loadPage("https://evil.example/")
        assertEquals(false, recording.exists())
    }

    @Test
    fun deniedPermissionIsReported() {
        val activity = start().get()
        activity.deliver("""{"type":"RECORD_AUDIO_START"}""")
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.answerPermissions(false)
        assertEquals("PERMISSION_DENIED", activity.emitted("AUDIO_RECORDING_ERROR").single()!!.getString("reason"))
    }

    @Test
    fun stopWithoutRecordingIsAnError() {
        val activity = start().get()
        activity.deliver("""{"type":"RECORD_AUDIO_STOP"}""")
        assertEquals("NOT_RECORDING", activity.emitted("AUDIO_RECORDING_ERROR").single()!!.getString("reason"))
    }

    @Test
    fun pauseEndsTheRecordingOnce() {
        grant(Manifest.permission.RECORD_AUDIO)
        val controller = start()
        controller.get().deliver("""{"type":"RECORD_AUDIO_START"}""")
        recording.writeBytes(byteArrayOf(9))
        controller.pause()
        controller.get().deliver("""{"type":"APP_BACKGROUND"}""")
        idle()
        assertEquals(1, controller.get().emitted("AUDIO_RECORDED").size)
    }
}
