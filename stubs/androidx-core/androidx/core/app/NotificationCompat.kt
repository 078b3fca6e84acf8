/*
 * Stand-in for androidx.core's NotificationCompat, NotificationManagerCompat and ServiceCompat,
 * which no registry here serves. It holds only the members QuoteNotificationService calls, and
 * each hands on to the framework's android.app classes, so the notification shown is a real one.
 */
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.graphics.Bitmap

object NotificationCompat {
    @Suppress("DEPRECATION")
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val CATEGORY_STATUS = Notification.CATEGORY_STATUS
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    class Builder(context: Context, channelId: String) {
        /**
         * Wraps Notification.Builder(context, channelId), which needs API 26, whereas androidx's
         * NotificationCompat.Builder also works on older releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setSilent(silent: Boolean) = apply { builder.setSilent(silent) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) = apply { builder.addAction(icon, title, intent) }
        fun setLargeIcon(icon: Bitmap) = apply { builder.setLargeIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setStyle(style: InboxStyle) = apply { builder.setStyle(style.style) }
        fun build(): Notification = builder.build()
    }

    class InboxStyle {
        internal val style = Notification.InboxStyle()

        fun setBigContentTitle(title: CharSequence) = apply { style.setBigContentTitle(title) }
        fun addLine(line: CharSequence) = apply { style.addLine(line) }
    }
}

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun cancel(id: Int) = manager.cancel(id)

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}

object ServiceCompat {
    const val STOP_FOREGROUND_REMOVE = Service.STOP_FOREGROUND_REMOVE

    /**
     * Always calls the three-argument Service.startForeground, which needs API 29. androidx's
     * ServiceCompat drops foregroundServiceType on older releases instead.
     */
    fun startForeground(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) =
        service.startForeground(id, notification, foregroundServiceType)

    fun stopForeground(service: Service, flags: Int) = service.stopForeground(flags)
}
