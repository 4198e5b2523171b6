package ma.bacydeck.allomeca.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.File
import ma.bacydeck.allomeca.audio.AudioRecordPolicy.ErrorReason
import ma.bacydeck.allomeca.audio.AudioRecordPolicy.Outcome

/**
 * Records the microphone into one file in the app's cache. [stop] hands back the file's content
 * and deletes it; a recorder error while recording ends the recording and reaches [onOutcome].
 */
class AudioRecorder(
    private val context: Context,
    private val onOutcome: (Outcome) -> Unit
) {
    private var recorder: MediaRecorder? = null
    private var startedAtMs = 0L

    val isRecording: Boolean
        get() = recorder != null

    /** The single recording file; only one recording runs at a time. */
    private val outputFile: File
        get() = File(context.cacheDir, "audio_recording.m4a")

    /** Returns null once recording, else why it could not start. */
    fun start(): ErrorReason? {
        if (recorder != null) return ErrorReason.ALREADY_RECORDING
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setOutputFile(outputFile.path)
            mr.setOnErrorListener { failed, _, _ ->
                // Only the current recorder may end the recording.
                if (failed === recorder) {
                    discard()
                    onOutcome(Outcome.Failed(ErrorReason.RECORDER_FAILED))
                }
            }
            mr.prepare()
            mr.start()
            recorder = mr
            startedAtMs = SystemClock.elapsedRealtime()
            null
        } catch (e: Exception) {
            Log.w(TAG, "Cannot start recording", e)
            mr.release()
            outputFile.delete()
            ErrorReason.RECORDER_FAILED
        }
    }

    /** Ends the recording; Failed when nothing is recording. */
    fun stop(): Outcome {
        val mr = recorder ?: return Outcome.Failed(ErrorReason.NOT_RECORDING)
        recorder = null
        val durationMs = SystemClock.elapsedRealtime() - startedAtMs
        return try {
            // stop() throws when nothing usable was recorded.
            mr.stop()
            val bytes = outputFile.readBytes()
            Outcome.Recorded(Base64.encodeToString(bytes, Base64.NO_WRAP), MIME_TYPE, durationMs)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot stop recording", e)
            Outcome.Failed(ErrorReason.RECORDER_FAILED)
        } finally {
            mr.release()
            outputFile.delete()
        }
    }

    private fun discard() {
        recorder?.release()
        recorder = null
        outputFile.delete()
    }

    companion object {
        private const val TAG = "AudioRecorder"
        const val MIME_TYPE = "audio/mp4"
    }
}
