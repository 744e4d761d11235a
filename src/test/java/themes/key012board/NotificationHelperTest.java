/*
 * Drives NotificationHelper under Robolectric: the test sets a title, text and URL, calls show
 * with a count, then reads the shadow NotificationManager to check what was posted. A second show
 * with only the title changed checks that the new post replaces the first instead of adding one.
 * It also shows that the helper's setters keep their values across calls.
 */
package themes.key012board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void showPostsOneNotificationThatOpensTheUrl() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper helper = new NotificationHelper();
        helper.setTitle("New theme");
        helper.setText("Tap to see it");
        helper.setUrl("https://example.com/theme");
        // The second argument ends up in Notification.number, as the assertion on 3 below shows.
        helper.show(app, 3);

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New theme", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to see it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);
        assertEquals(R.mipmap.ic_tap, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A tap must open the URL through an ACTION_VIEW intent held in the content PendingIntent,
        // and the shadow exposes that saved Intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/theme", tap.getDataString());

        helper.setTitle("Another theme");
        // The count stays at one after this second show, so the later post replaces the earlier
        // notification.
        helper.show(app, 4);
        posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Another theme", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
