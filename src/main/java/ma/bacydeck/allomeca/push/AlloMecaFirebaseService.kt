/*
 * Receives FCM token refreshes and incoming messages for the app. A new token is saved in private
 * shared preferences and handed to the current MainActivity instance, if there is one. For each
 * message, the title and body are taken from the notification payload, then from the data map,
 * then from defaults. A foreground activity receives the message directly; otherwise a system
 * notification is posted, carrying the optional data "url" for MainActivity to open. The companion
 * creates the notification channel on demand and can be called from other code.
 */
package ma.bacydeck.allomeca.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ma.bacydeck.allomeca.MainActivity
import ma.bacydeck.allomeca.R

/**
 * Service FCM.
 * - Si l'app est au premier plan → transmet le message au webview.
 * - Sinon → affiche une Notification système.
 * - onNewToken : stocke le token + l'injecte dans le webview si une activité est active.
 */
class AlloMecaFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // apply() writes in the background, so the token is kept even when no activity is alive to
        // receive it now.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
        // When no activity instance is set, only the stored copy remains.
        MainActivity.activeInstance?.injectFcmToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Order of precedence: the notification payload, then the data key "title", then the
        // literal "Notification". The body falls back to an empty string in the same way.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Notification"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        val data = message.data

        val active = MainActivity.activeInstance
        // Both checks are needed: an instance that exists but is in the background still gets a
        // system notification.
        if (active != null && active.isInForeground) {
            active.emitFcmForeground(title, body, data)
            return
        }
        showSystemNotification(title, body, data["url"])
    }

    private fun showSystemNotification(title: String, body: String, url: String?) {
        // On API 26+ a notification posted to a missing channel is not shown, so the channel is
        // ensured first.
        ensureNotificationChannel(this)

        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!url.isNullOrEmpty()) putExtra(MainActivity.EXTRA_NAVIGATE_URL, url)
        }
        // The request code is the URL's hash, so taps on the same URL share one PendingIntent that
        // FLAG_UPDATE_CURRENT refreshes, while different URLs keep separate extras. Without a URL,
        // the current millis truncated to Int is used.
        val pending = PendingIntent.getActivity(
            this,
            url?.hashCode() ?: System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_allomeca)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A time-based id posts each notification separately instead of replacing the previous
        // one.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        const val PREFS = "allomeca_push"
        const val KEY_TOKEN = "fcm_token"
        const val CHANNEL_ID = "allomeca_default"

        fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is created only when it is missing, so repeated calls do nothing.
                if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                    val channel = NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    nm.createNotificationChannel(channel)
                }
            }
        }
    }
}
