/*
 * Drives VideoAdController through Robolectric against a local AdServer, recording each listener
 * and callback event as a string in heard. Each test config points every tracking list at a server
 * path named after that list, so a request path shows which event fired. The helpers hold the
 * shared steps: download a file and wait for its result, start AdLauncher from the queued intent,
 * and find views in the window. assertRequested keeps a cursor, requestsSeen, so each call checks
 * only the requests that arrived since the previous call.
 */
package com.ads.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ads.sdk.listener.AdCallback;
import com.ads.sdk.listener.PlayerListener;
import com.ads.sdk.view.AdVideoView;
import com.ads.sdk.view.AdWebView;
import com.ads.server.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdControllerTest {
    /**
     * The eight bytes served as media; the download test compares the saved file with them byte
     * for byte.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    /**
     * Each page's HTML is distinct, so webViewShowing can tell the pages apart by their loaded
     * data.
     */
    private static final String TIMER = "<p>timer</p>", END_CARD = "<p>end card</p>", MAIN = "<p>main</p>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events in arrival order; tests check either its tail or whether it contains an entry.
     */
    private final List<String> heard = new ArrayList<>();
    private AdServer server;
    /**
     * How many server requests have already been checked; only assertRequested moves it.
     */
    private int requestsSeen;
    private VideoAdController controller;

    private final AdListener adListener = (zoneId, requestAd, show) -> heard.add("onResult " + requestAd + " " + show);
    private final PlayerListener playerListener = new PlayerListener() {
        public void onLoaded(String zoneId, AdConfig config, boolean cached) {
            heard.add("player onLoaded " + config.getId());
        }

        public void onShowing(boolean showing) {
            heard.add("onShowing " + showing);
        }
    };
    private final AdCallback callback = new AdCallback() {
        public void onLoaded(String adId) {
            heard.add("onLoaded " + adId);
        }

        public void onClosed(String adId) {
            heard.add("onClosed " + adId);
        }

        public void onFinished(String adId, String url) {
            heard.add("onFinished " + adId + " " + url);
        }
    };

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, serving only /video.mp4.
        server = new AdServer();
        server.serve("/video.mp4", VIDEO);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a config whose lists each point at one path. For example, "load" gives key
     * loadTrackingUrls holding base/load, and "midpoint" gives midpointUrls holding base/midpoint.
     * The two loops follow AdConfig's key spelling: the quartile and externalClick keys lack
     * "Tracking".
     */
    private AdConfig config(int id, boolean videoAd, String downloadPath) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("videoAd", videoAd).put("width", 320).put("height", 480)
                .put("downloadUrl", server.url(downloadPath)).put("timerHtml", TIMER).put("endCardHtml", END_CARD)
                .put("mainHtml", MAIN).put("openNative", true)
                .put("webViewSettings", new JSONObject().put("domStorageEnabled", true));
        for (String list : new String[] {"load", "start", "pause", "resume", "landscape", "completion", "click"})
            json.put(list + "TrackingUrls", new org.json.JSONArray().put(server.url("/" + list)));
        for (String list : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "externalClick"})
            json.put(list + "Urls", new org.json.JSONArray().put(server.url("/" + list)));
        return new AdConfig(json);
    }

    private void download(AdConfig config, String zone) throws Exception {
        // The number of entries so far; the wait below ends once a new one appears.
        int before = heard.size();
        VideoAdController.download(config, zone, adListener, true, false);
        // Checked before the main looper runs at all, so the download must count as in progress as
        // soon as it is called.
        assertTrue(VideoAdController.isDownloading(zone));
        // Polls for up to 5 seconds, running main-looper tasks each time, until the listener adds
        // an entry.
        for (long end = System.currentTimeMillis() + 5000; heard.size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both the good and the failed download must report the same flags, then no longer count
        // as downloading.
        assertEquals("onResult true false", heard.get(heard.size() - 1));
        assertFalse(VideoAdController.isDownloading(zone));
    }

    private ActivityController<AdLauncher> load(AdConfig config, String adId) {
        // A new controller on each call, kept in the field so tests can ask it isEndCardShown.
        controller = new VideoAdController(app, playerListener);
        controller.setCallback(callback);
        controller.load(app, adId, config);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdLauncher.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(AdLauncher.class, started).setup();
    }

    /** The views of the given class under the activity's content, in the order they are laid out. */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Depth-first: a parent is added before its children, and children in index order.
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static WebView webViewShowing(ActivityController<AdLauncher> activity, String html) {
        for (WebView view : find(activity.get().getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
            // Matches only views whose last loadDataWithBaseURL data equals the HTML exactly;
            // views given their content any other way are skipped.
            if (shadowOf(view).getLastLoadDataWithBaseURL() != null && html.equals(shadowOf(view).getLastLoadDataWithBaseURL().data))
                return view;
        }
        throw new AssertionError("no web view shows " + html);
    }

    /** Asserts that exactly these paths are the server's next requests, in any order. */
    private void assertRequested(String... paths) throws Exception {
        // Waits for requestsSeen plus the expected count and takes every request past the cursor.
        // If more requests arrived than expected, the extras stay in next and the comparison
        // fails. For example, with the cursor at 1, ("/load", "/start") waits for 3 and compares
        // the last two.
        List<String> received = server.awaitRequests(requestsSeen + paths.length);
        List<String> next = new ArrayList<>(received.subList(requestsSeen, received.size()));
        requestsSeen = received.size();
        // Both lists are sorted, so order within one batch does not matter.
        Collections.sort(next);
        List<String> expected = new ArrayList<>(Arrays.asList(paths));
        Collections.sort(expected);
        assertEquals(expected, next);
    }

    @Test
    public void downloadSavesTheMediaAndItsConfig() throws Exception {
        AdConfig config = config(7, true, "/video.mp4");
        download(config, "zone");
        // Key "zone" with id 7 gives ads/zone_7.
        File media = AdFiles.getFile("zone", config, "");
        assertArrayEquals(VIDEO, Files.readAllBytes(media.toPath()));
        // The download must record the saved path in the config.
        assertEquals(media.getPath(), config.getVideoPath());
        // The JSON beside the media must equal toString, which by now includes videoPath, so it
        // must be written after the path is set.
        assertEquals(config.toString(), new String(Files.readAllBytes(new File(media.getPath() + ".json").toPath()), "UTF-8"));

        // For an unserved path, no media and no JSON are written, videoPath stays null, and
        // onResult still arrives.
        AdConfig missing = config(8, true, "/missing.mp4");
        download(missing, "zone");
        File none = AdFiles.getFile("zone", missing, "");
        assertFalse(none.exists());
        assertFalse(new File(none.getPath() + ".json").exists());
        assertEquals(null, missing.getVideoPath());
    }

    @Test
    public void videoAdPlaysThroughItsQuartilesToTheEndCardAndCloses() throws Exception {
        AdConfig config = config(7, true, "/video.mp4");
        download(config, "zone");
        assertRequested("/video.mp4");
        ActivityController<AdLauncher> activity = load(config, "zone");
        AdVideoView video = find(activity.get().getWindow().getDecorView(), AdVideoView.class, new ArrayList<>()).get(0);
        ShadowVideoView player = shadowOf(video);
        // The player is given the downloaded file's path.
        assertEquals(config.getVideoPath(), player.getVideoPath());

        WebView timer = webViewShowing(activity, TIMER);
        // Finishing the timer page is what starts the ad: showing, loaded, the playing video, and
        // then the load and start requests.
        shadowOf(timer).getWebViewClient().onPageFinished(timer, null);
        assertTrue(heard.containsAll(Arrays.asList("onShowing true", "player onLoaded 7", "onLoaded zone")));
        assertTrue(video.isPlaying());
        assertRequested("/load", "/start");

        player.setDuration(8000);
        player.getOnPreparedListener().onPrepared(null);
        String[] quartiles = {"/firstQuartile", "/midpoint", "/thirdQuartile"};
        for (int i = 0; i < quartiles.length; i++) {
            // 2100, 4200 and 6300 are each just past 2000, 4000 and 6000, the quarter points of
            // 8000.
            video.seekTo(2100 * (i + 1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertRequested(quartiles[i]);
        }

        // AdLauncher.onPause forwards to controller.pause; the video must stop and send /pause.
        activity.pause();
        assertFalse(video.isPlaying());
        assertRequested("/pause");
        activity.resume();
        assertTrue(video.isPlaying());
        assertRequested("/resume");
        // A copy of the current configuration with only the orientation changed; only /landscape
        // may follow.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.configurationChange(landscape);
        assertRequested("/landscape");

        // Completion must show the end card with the config's web view settings applied and
        // request /completion.
        player.getOnCompletionListener().onCompletion(null);
        WebView endCard = webViewShowing(activity, END_CARD);
        assertTrue(controller.isEndCardShown());
        assertTrue(endCard.getSettings().getDomStorageEnabled());
        assertRequested("/completion");

        // The click must send only /externalClick, not /click. The intent is read from the
        // activity, so the end card's web view must start it through the activity.
        shadowOf(endCard).getWebViewClient().shouldOverrideUrlLoading(endCard, "https://example.com/offer");
        assertRequested("/externalClick");
        assertEquals("https://example.com/offer", shadowOf(activity.get()).getNextStartedActivity().getDataString());
        // The click also finishes the activity, empties the media folder, and ends the events with
        // onShowing false and then onClosed.
        assertTrue(activity.get().isFinishing());
        assertEquals(0, new File(AdFiles.getBasePath()).list().length);
        assertEquals(Arrays.asList("onShowing false", "onClosed zone"), heard.subList(heard.size() - 2, heard.size()));
        // No request may arrive beyond those already checked.
        assertEquals(requestsSeen, server.awaitRequests(0).size());
    }

    @Test
    public void adThatIsNoVideoShowsItsMainPage() throws Exception {
        // With videoAd false, no download is needed and the main page is shown directly.
        ActivityController<AdLauncher> activity = load(config(9, false, "/video.mp4"), "main");
        webViewShowing(activity, MAIN);
    }

    @Test
    public void pageCloseRequestClosesTheAd() throws Exception {
        ActivityController<AdLauncher> activity = load(config(9, false, "/video.mp4"), "main");
        // close is called on the bridge directly, as the page's script would call it.
        WebView main = webViewShowing(activity, MAIN);
        ((AdWebView.Bridge) shadowOf(main).getJavascriptInterface(AdWebView.BRIDGE_NAME)).close();
        // The bridge posts its call, so the main looper must run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("onShowing false"));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void mainPageLoadErrorFinishesTheAd() throws Exception {
        ActivityController<AdLauncher> activity = load(config(9, false, "/video.mp4"), "main");
        WebView main = webViewShowing(activity, MAIN);
        // The error's failing URL must come back in onFinished, and the activity must finish.
        shadowOf(main).getWebViewClient().onReceivedError(main, -2, "failed", "https://example.com/page");
        assertTrue(heard.contains("onFinished main https://example.com/page"));
        assertTrue(activity.get().isFinishing());
        // No server request may follow the error, not even the load tracking URL.
        assertEquals(Collections.emptyList(), server.awaitRequests(1));
    }
}
