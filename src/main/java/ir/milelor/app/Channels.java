/*
 * Registers three notification channels with fixed ids and Persian display names at different
 * importance levels, maps frame kinds onto those channel ids, and reports whether the app may post
 * notifications at all.
 */
package ir.milelor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Android notification channels. Idempotent: calling createNotificationChannel
 *  with an existing id only updates the user-visible name/importance, so this is safe
 *  to call on every start. No-op below API 26. */
final class Channels {
    static final String APPROVALS = "approvals";
    static final String WORK = "work";
    static final String UPDATES = "updates";
    private Channels() {}

    /** Creates all channels. Safe on any SDK; no-op below 26. */
    static void ensure(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service no channel is created and nothing is thrown.
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(APPROVALS, "تأییدهای لازم", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(WORK, "کارهای همکارها", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(UPDATES, "به\u200cروزرسانی برنامه", NotificationManager.IMPORTANCE_LOW));
    }

    /** Maps a frame kind (approval | update) to its channel; anything else -> work. */
    static String forKind(String kind) {
        if ("approval".equals(kind)) return APPROVALS;
        if ("update".equals(kind)) return UPDATES;
        // A null or unrecognized kind lands here, because equals on the literal tolerates null.
        return WORK;
    }

    /** Whether the app-level notification gate is on. */
    static boolean allowed(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks only the app-wide switch, not whether a single channel was turned off; a missing
        // service counts as disallowed.
        return nm != null && nm.areNotificationsEnabled();
    }
}
