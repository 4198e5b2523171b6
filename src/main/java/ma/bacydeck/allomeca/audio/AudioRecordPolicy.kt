package ma.bacydeck.allomeca.audio

import org.json.JSONObject

/**
 * What a recording ends in, and the payloads the page receives for it
 * (AUDIO_RECORDED and AUDIO_RECORDING_ERROR).
 */
object AudioRecordPolicy {

    enum class ErrorReason {
        PERMISSION_DENIED,
        ALREADY_RECORDING,
        NOT_RECORDING,
        RECORDER_FAILED,
    }

    sealed class Outcome {
        /** The page can read neither file: nor content: URLs, so the audio travels as base64. */
        data class Recorded(val base64: String, val mimeType: String, val durationMs: Long) : Outcome()

        data class Failed(val reason: ErrorReason) : Outcome()
    }

    fun errorPayload(reason: ErrorReason): JSONObject = JSONObject().put("reason", reason.name)

    fun recordedPayload(recorded: Outcome.Recorded): JSONObject = JSONObject()
        .put("base64", recorded.base64)
        .put("mimeType", recorded.mimeType)
        .put("durationMs", recorded.durationMs)
}
