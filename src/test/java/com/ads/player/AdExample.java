/*
 * Runs the whole flow, in order, inside one Robolectric test. It serves a few bytes as the video
 * and downloads them while pumping the main looper until the listener fires. It then loads the ad
 * so an AdLauncher start is queued, and builds that activity. The timer page, player events and
 * end-card click are driven by calling the shadowed listeners directly. Results go to standard
 * output rather than to assertions; only the view lookups and list reads can throw. At the end, a
 * notification is posted and read back from the shadow NotificationManager.
 */
package com.ads.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.ads.sdk.listener.AdCallback;
import com.ads.sdk.listener.PlayerListener;
import com.ads.sdk.view.AdVideoView;
import com.ads.server.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;

import themes.key012board.NotificationHelper;

/**
 * The example: a caller downloads a video ad from the ad-server stand-in, loads and plays it to its end card and
 * clicks that, then posts a notification. Robolectric acts where a device would (pages loading, the player).
 * Run it with: mvn -B -q test -Dtest=AdExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    /**
     * org.json accepts the single quotes. Every %1$s takes the one format argument, the server's
     * base URL, so each link points at the same server. The config has no openNative or clickUrl
     * key.
     */
    private static final String AD = "{'id': 1, 'videoAd': true, 'width': 320, 'height': 480,"
            + " 'downloadUrl': '%1$s/video.mp4', 'timerHtml': '<p>0:08</p>',"
            + " 'endCardHtml': '<a href=\"%1$s/offer\">Get the theme</a>',"
            + " 'loadTrackingUrls': ['%1$s/load'], 'startTrackingUrls': ['%1$s/start'],"
            + " 'firstQuartileUrls': ['%1$s/firstQuartile'], 'midpointUrls': ['%1$s/midpoint'],"
            + " 'thirdQuartileUrls': ['%1$s/thirdQuartile'], 'completionTrackingUrls': ['%1$s/complete'],"
            + " 'externalClickUrls': ['%1$s/click']}";

    /**
     * Set by the download listener and polled by the wait loop below.
     */
    private boolean downloaded;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = new AdServer();
        // These twelve bytes are what the download copies to disk.
        server.serve("/video.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // server.url("") is the base that String.format puts in place of every %1$s in AD.
        AdConfig config = new AdConfig(new JSONObject(String.format(AD, server.url(""))));

        VideoAdController.download(config, "zone", (zoneId, requestAd, show) -> {
            System.out.println("AdListener.onResult(" + zoneId + ", " + requestAd + ", " + show + ")");
            downloaded = true;
        }, true, true);
        // The loop has no time limit. sleep gives the download thread time to run, and idle runs
        // whatever was posted to the main looper, which is where the listener is reached.
        while (!downloaded) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        VideoAdController controller = new VideoAdController(app, new PlayerListener() {
            public void onLoaded(String zoneId, AdConfig loaded, boolean cached) {
                System.out.println("PlayerListener.onLoaded(" + zoneId + ", ad " + loaded.getId() + ", " + cached + ")");
            }

            public void onShowing(boolean showing) {
                System.out.println("PlayerListener.onShowing(" + showing + ")");
            }
        });
        controller.setCallback(new AdCallback() {
            public void onLoaded(String adId) {
                System.out.println("AdCallback.onLoaded(" + adId + ")");
            }

            public void onClosed(String adId) {
                System.out.println("AdCallback.onClosed(" + adId + ")");
            }

            public void onFinished(String adId, String url) {
                System.out.println("AdCallback.onFinished(" + adId + ", " + url + ")");
            }
        });
        // load queues an intent for AdLauncher. getNextStartedActivity takes that intent, and
        // setup runs onCreate and onResume, so the controller attaches its views and resumes.
        controller.load(app, "zone", config);
        ActivityController<AdLauncher> activity =
                Robolectric.buildActivity(AdLauncher.class, shadowOf(app).getNextStartedActivity()).setup();

        // Robolectric's web view loads nothing, so the timer page's finish is signalled by calling
        // the client directly.
        WebView timer = VideoAdControllerTest.webViewShowing(activity, config.getTimerHtml());
        shadowOf(timer).getWebViewClient().onPageFinished(timer, null);
        // The first AdVideoView found in the window's view tree.
        AdVideoView video = VideoAdControllerTest.find(activity.get().getWindow().getDecorView(), AdVideoView.class,
                new ArrayList<>()).get(0);
        ShadowVideoView player = shadowOf(video);
        // An 8000 ms duration, then the prepared event the real player would send.
        player.setDuration(8000);
        player.getOnPreparedListener().onPrepared(null);
        // Seeks to 2100, 4100 and 6100, each just past a quarter, half and three quarters of 8000.
        // Each seek is followed by one second of main-looper time so delayed work posted there can
        // run.
        for (int position = 2100; position < 8000; position += 2000) {
            video.seekTo(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        player.getOnCompletionListener().onCompletion(null);
        WebView endCard = VideoAdControllerTest.webViewShowing(activity, config.getEndCardHtml());
        // /offer differs from the URL the view is allowed to load, so AdWebView's client reports a
        // click instead of loading the page.
        shadowOf(endCard).getWebViewClient().shouldOverrideUrlLoading(endCard, server.url("/offer"));

        // The config names eight server paths: the video, plus one for each of its seven tracking
        // lists. Printing waits until that many requests are recorded.
        for (String request : server.awaitRequests(8))
            System.out.println("ad server: GET " + request);
        // Stopped here because the notification part below needs no server.
        server.stop();

        NotificationHelper helper = new NotificationHelper();
        helper.setTitle("Your new keyboard theme");
        helper.setText("Tap to try it");
        helper.setUrl("https://example.com/themes/new");
        // Posted with id 1; the shadow manager then holds it as the first notification.
        helper.show(app, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("notification title: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("notification text: " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The PendingIntent's shadow gives back the Intent it wraps, whose data is the URL set
        // above.
        System.out.println("notification url: " + shadowOf(posted.contentIntent).getSavedIntent().getDataString());
    }
}
