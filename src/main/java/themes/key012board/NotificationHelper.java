/*
 * Builds and posts one Android notification from the title, text and url fields, which the setters
 * must fill before show reads them. Tapping the notification opens the url through an ACTION_VIEW
 * intent and then dismisses it, because auto-cancel is set.
 */
package themes.key012board;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    String title;
    String text;
    String url;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The count value is shown as the notification's number.
     */
    public void show(Context context,int count) {
        Bitmap myBitMap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_tap);


        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // The request code is 0 and FLAG_UPDATE_CURRENT is set, so a matching pending intent is
        // reused with its contents updated rather than created again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setColor(Color.WHITE)
                .setSmallIcon(R.mipmap.ic_tap)
                .setContentTitle(title)//通知アイコン下のテキスト
                .setContentText(text)//通知メインテキスト
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(myBitMap)
                .setTicker(title)//通知が表示された直後のテキスト
                .setNumber(count)//ナンバリング
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))//インテント
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
                .setAutoCancel(true);

        Notification notification = builder.build();

        notify(context, notification);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(Context context, Notification notification) {
        String NOTIFICATION_TAG = "System Notifications";
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag-based notify is available from Eclair onward; on older versions the tag's hashCode
        // is used as the notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            notificationManager.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }
}
