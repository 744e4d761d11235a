/*
 * Stand-in for the support library's notification builder (android.support.v4.app.NotificationCompat),
 * which the app reaches under its shrunk names and which can't be had here. It holds only the members that
 * NotificationHelper calls and hands each on to the platform's Notification.Builder.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class aa {

    /** The builder. */
    public static class c {
        private final Notification.Builder builder;

        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        public c c(int color) {
            builder.setColor(color);
            return this;
        }

        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public c d(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public c a(Bitmap largeIcon) {
            builder.setLargeIcon(largeIcon);
            return this;
        }

        public c c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public c b(int number) {
            builder.setNumber(number);
            return this;
        }

        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public c a(b style) {
            builder.setStyle(style.style);
            return this;
        }

        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }

    /** The big text style. */
    public static class b {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public b b(CharSequence text) {
            style.bigText(text);
            return this;
        }

        public b a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }
    }
}
