/*
 * Robolectric tests for placements: full-screen and fragment display, icon views, readiness once
 * resources are downloaded, show caps, pacing and error codes. The stub config's INTERACTIVE,
 * OFFER_WALL and GSPACE placements are driven through BriroRel. A full-screen open is seen as a
 * WebActivity intent recorded by the shadow application and is then started with Robolectric. The
 * page is reached through the shadow WebView's JavaScript bridge and its last evaluated script.
 * Cap state lives in shared preferences as a JSON record under the placement id plus CAP, which
 * tests rewrite to move times into the past.
 */
package com.brirorel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.brirorel.sdk.activity.WebActivity;
import com.brirorel.sdk.activity.WebFragment;
import com.brirorel.sdk.code.AdWebView;
import com.brirorel.sdk.code.BundleUtils;
import com.brirorel.sdk.code.OfferJsInterface;
import com.brirorel.sdk.code.PlacementConfig;
import com.brirorel.sdk.code.PlacementLoader;
import com.brirorel.sdk.code.SpinEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.LinkedList;

import static org.junit.Assert.*;

public class PlacementTest extends SdkTestBase {

    /**
     * IDS and KINDS line up by index: KINDS[i] names the BriroRel methods and listener events for
     * IDS[i].
     */
    private static final String[] IDS = {INTERACTIVE, OFFER_WALL, GSPACE};
    private static final String[] KINDS = {"Interactive", "OfferWall", "GSpace"};

    /**
     * Invokes a static one-String BriroRel method by name; for example, call("openGSpace", GSPACE)
     * opens the third placement.
     */
    private static Object call(String method, String pid) throws Exception {
        return BriroRel.class.getMethod(method, String.class).invoke(null, pid);
    }

    private static PlacementConfig config(String pid) {
        return SpinEnvironment.Singleton.adConfig.getPlacements().get(pid);
    }

    /**
     * Takes the next recorded activity start off the shadow's queue, or returns null when none is
     * left.
     */
    private static Intent nextScreen() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ActivityController<WebActivity> startScreen() {
        Intent intent = nextScreen();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /**
     * First child of the content frame, which the assertions treat as a container holding the
     * WebView at index 0 and the close control at index 1.
     */
    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static OfferJsInterface bridge(View webView) {
        return (OfferJsInterface) Shadows.shadowOf((WebView) webView).getJavascriptInterface(AdWebView.BRIDGE_NAME);
    }

    /**
     * The page is loaded with loadDataWithBaseURL, so the base URL shows which template was put
     * into the view.
     */
    private static String pageBase(View webView) {
        return Shadows.shadowOf((WebView) webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    /**
     * Runs pending main-looper work first, because the message to the page may be queued, and then
     * compares the exact script that was sent.
     */
    private static void assertSent(View webView, String type) {
        idle();
        assertEquals("sdk.onMessage({ type: \"" + type + "\"})", Shadows.shadowOf((WebView) webView).getLastEvaluatedJavascript());
    }

    private long requests(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Merges one key into the placement's cap record, creating the record when it is absent;
     * commit writes synchronously, so the SDK's next check reads the new value.
     */
    private static void setCapRecord(String pid, String key, long value) throws Exception {
        SharedPreferences prefs = SpinEnvironment.Singleton.getBriroRelPrefs();
        JSONObject record = new JSONObject(prefs.getString(pid + "CAP", "{}")).put(key, value);
        prefs.edit().putString(pid + "CAP", record.toString()).commit();
    }

    @Test
    public void openFullScreenShowsTheCachedPageAndReportsOpenAndClose() throws Exception {
        initSdkAndLoad();
        for (int i = 0; i < 3; i++) {
            String pid = IDS[i], kind = KINDS[i];
            call("open" + kind, pid);
            ActivityController<WebActivity> screen = startScreen();
            View webView = root(screen.get()).getChildAt(0);
            assertEquals(config(pid).getTemplateUrl(), pageBase(webView));
            await(() -> listener.has("on" + kind + "Open:" + pid));
            // The third placement is closed with a back press and the others through the page's
            // close call; either way the screen finishes, Close is reported and the ready check
            // then returns false.
            if (i == 2) {
                screen.get().onBackPressed();
            } else {
                bridge(webView).close();
            }
            assertTrue(screen.get().isFinishing());
            await(() -> listener.has("on" + kind + "Close:" + pid));
            assertEquals(false, call("is" + kind + "Ready", pid));
            // Drives the activity to destroyed before the next iteration starts a new screen.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void fragmentIsShownInTheAppsActivityAndGetsItsEventsOnceThePageLoads() {
        initSdkAndLoad();
        // Events logged before this show are skipped, so only an onFragmentShow from this show can
        // satisfy the await.
        int shows = server.events().size();
        WebFragment fragment = BriroRel.showOfferWallInFragment(OFFER_WALL);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create().start();
        FrameLayout box = new FrameLayout(host.get());
        box.setId(View.generateViewId());
        host.get().setContentView(box);
        // commitNow attaches the fragment synchronously, which creates its view and the WebView
        // inside it.
        host.get().getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        await(() -> listener.has("onOfferWallOpen:1002")
                && server.events().stream().skip(shows).anyMatch(e -> e.optString("name").equals("onFragmentShow")));
        View webView = ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(config(OFFER_WALL).getTemplateUrl(), pageBase(webView));

        // Once the page reports that it has loaded it receives app.fragment, and the host's resume
        // is then forwarded as wv.resume.
        bridge(webView).jsLoaded();
        assertSent(webView, "app.fragment");
        host.resume();
        assertSent(webView, "wv.resume");
        bridge(webView).close();
        idle();
        // A close from the page hides the fragment's view but keeps it in the host.
        assertEquals(View.GONE, fragment.getView().getVisibility());
        await(() -> listener.has("onOfferWallClose:1002"));
        host.pause().stop().destroy();
    }

    @Test
    public void readinessFollowsTheLoadedResources() {
        assertFalse(BriroRel.isOfferWallReady(OFFER_WALL));
        initSdkAndLoad();
        assertTrue(new File(SpinEnvironment.getSpinPath(RuntimeEnvironment.getApplication()), "offerwall/app.js").exists());

        // Marking the placement uncached and adding a URL the stub lacks makes the load fail, so
        // readiness stays false.
        PlacementConfig interactive = config(INTERACTIVE).setCached(false);
        String missing = server.baseUrl() + "/files/missing.png";
        interactive.getTasks().add(missing);
        PlacementLoader.getInstance().load(INTERACTIVE, false);
        await(() -> requests("GET /files/missing.png") > 0);
        settle(300);
        assertFalse(BriroRel.isInteractiveReady(INTERACTIVE));

        // With the missing URL removed, a load passing true fetches the template page once more
        // and readiness becomes true.
        interactive.getTasks().remove(missing);
        long pages = requests("GET /files/interactive.html");
        PlacementLoader.getInstance().load(INTERACTIVE, true);
        await(() -> BriroRel.isInteractiveReady(INTERACTIVE));
        assertEquals(pages + 1, requests("GET /files/interactive.html"));
    }

    @Test
    public void iconLoadsThenShowsItsWebViewOncePerLoad() {
        initSdkAndLoad();
        // The first showIcon returns an AdWebView that is not yet ready, and a second call returns
        // null until loadIcon runs again.
        View icon = BriroRel.showIcon(INTERACTIVE);
        assertTrue(icon instanceof AdWebView);
        assertFalse(BriroRel.isIconReady(INTERACTIVE));
        assertNull(BriroRel.showIcon(INTERACTIVE));

        long fetches = requests("GET /v1/spin/placement?pid=1001");
        BriroRel.loadIcon(INTERACTIVE);
        // loadIcon fetches the placement once and reports onIconReady, alongside onIconShowFailed
        // with 205; showIcon then hands back the same view with the template loaded.
        await(() -> listener.has("onIconReady:1001"));
        assertTrue(listener.has("onIconShowFailed:1001:205"));
        assertEquals(fetches + 1, requests("GET /v1/spin/placement?pid=1001"));
        assertTrue(BriroRel.isIconReady(INTERACTIVE));
        assertSame(icon, BriroRel.showIcon(INTERACTIVE));
        idle();
        assertEquals(config(INTERACTIVE).getTemplateUrl(), pageBase(icon));
    }

    @Test
    public void pageLifecycleReachesThePageAndTheScreen() {
        initSdkAndLoad();
        BriroRel.openOfferWall(OFFER_WALL);
        ActivityController<WebActivity> screen = startScreen();
        View webView = root(screen.get()).getChildAt(0), closeControl = root(screen.get()).getChildAt(1);
        OfferJsInterface page = bridge(webView);
        // The page starts resumed and can hide the close control, which stays hidden after the
        // page reports it has loaded.
        assertTrue(page.isResumed());
        page.setCloseVisible(false);
        assertEquals(View.GONE, closeControl.getVisibility());

        page.jsLoaded();
        assertSent(webView, "wv.resume");
        assertEquals(View.GONE, closeControl.getVisibility());
        page.onUserInteraction("bingo://shop");
        await(() -> listener.has("onUserInteraction:1002:bingo://shop"));

        screen.pause();
        assertSent(webView, "wv.pause");
        assertFalse(page.isResumed());
        screen.resume();
        assertSent(webView, "wv.resume");
        // While the page is healthy, back is forwarded as wv.onBackPress and the screen stays;
        // after pageError, the next back press finishes the screen and Close is reported.
        screen.get().onBackPressed();
        assertSent(webView, "wv.onBackPress");
        assertFalse(screen.get().isFinishing());

        page.pageError("offline");
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        await(() -> listener.has("onOfferWallClose:1002"));
        screen.pause().stop().destroy();
    }

    @Test
    public void openChecksReportTheirErrors() throws Exception {
        BriroRel.setListener(listener);
        BriroRel.openOfferWall(OFFER_WALL);
        await(() -> listener.has("onOfferWallOpenFailed:1002:105"));
        initSdk();
        // A null value under 1998 gives an id that is in the map but has no config.
        SpinEnvironment.Singleton.adConfig.getPlacements().put("1998", null);
        BriroRel.openOfferWall("");
        BriroRel.openOfferWall("9999");
        BriroRel.openInteractive(OFFER_WALL);
        BriroRel.openGSpace("1998");
        assertNull(BriroRel.showGSpaceInFragment("9999"));
        assertNull(BriroRel.showInteractiveInFragment(GSPACE));
        await(() -> listener.calls.size() >= 7);
        // Order and codes as observed: 105 before init, 106 for an empty id, 107 for an unknown
        // id, 111 for a placement of another kind and 112 for a null config; showGSpaceInFragment
        // with an unknown id returns null and adds no entry.
        assertEquals("[onOfferWallOpenFailed:1002:105, onInitSuccess, onOfferWallOpenFailed::106, "
                + "onOfferWallOpenFailed:9999:107, onInteractiveOpenFailed:1002:111, onGSpaceOpenFailed:1998:112, "
                + "onInteractiveOpenFailed:1003:111]", listener.calls.toString());
        // None of the failed checks started an activity.
        assertNull(nextScreen());
    }

    @Test
    public void showCapsRefuseWithinTheWindowAndAllowAfterIt() throws Exception {
        initSdkAndLoad();
        // Offer wall allows one show per hour and GSpace one per two hours.
        config(OFFER_WALL).setMaxCount(1).setCapWindowHours(1);
        config(GSPACE).setMaxCount(1).setCapWindowHours(2);
        BriroRel.openOfferWall(OFFER_WALL);
        assertNotNull(nextScreen());
        // A second open within the hour fails with 401 and starts nothing.
        BriroRel.openOfferWall(OFFER_WALL);
        assertNotNull(BriroRel.showGSpaceInFragment(GSPACE));
        // A first show backdated by 90 minutes is still inside GSpace's 2-hour window, so the
        // fragment call fails with 601.
        setCapRecord(GSPACE, "UnitFirstShowTime", System.currentTimeMillis() - 90 * 60 * 1000);
        assertNull(BriroRel.showGSpaceInFragment(GSPACE));
        await(() -> listener.has("onOfferWallOpenFailed:1002:401") && listener.has("onGSpaceOpenFailed:1003:601"));
        assertNull(nextScreen());

        // 61 minutes is past the 1-hour window, so the open succeeds; the window count restarts at
        // 1 while the day count reaches 2.
        setCapRecord(OFFER_WALL, "UnitFirstShowTime", System.currentTimeMillis() - 61 * 60 * 1000);
        BriroRel.openOfferWall(OFFER_WALL);
        assertNotNull(nextScreen());
        JSONObject record = new JSONObject(SpinEnvironment.Singleton.getBriroRelPrefs().getString("1002CAP", null));
        assertEquals(1, record.getLong("UnitTimeShowNumber"));
        assertEquals(2, record.getLong("NowDayShowNumber")); // both shows fall on today
    }

    @Test
    public void openPreloadsTheClickUrlOffTheMainThread() throws Exception {
        initSdkAndLoad();
        long clicks = requests("GET /v1/spin/click?pid=1002");
        BriroRel.openOfferWall(OFFER_WALL);
        // The main looper is not run here: a network call on it would throw on a device.
        for (int i = 0; i < 250 && requests("GET /v1/spin/click?pid=1002") == clicks; i++) {
            Thread.sleep(20);
        }
        assertEquals(clicks + 1, requests("GET /v1/spin/click?pid=1002"));
    }

    @Test
    public void iconLoadFailsForCapsPacingMissingFilesAndServerErrors() throws Exception {
        initSdkAndLoad();
        config(INTERACTIVE).setMaxCount(1).setCapWindowHours(1);
        // After this open uses up the cap of 1, loadIcon fails with 201.
        BriroRel.openInteractive(INTERACTIVE);
        BriroRel.showIcon(INTERACTIVE);
        BriroRel.loadIcon(INTERACTIVE);
        await(() -> listener.has("onIconLoadFailed:1001:201"));

        // With a 60-second delay, the first load succeeds and a second load inside the delay fails
        // with 202.
        config(OFFER_WALL).setDelay(60);
        BriroRel.showIcon(OFFER_WALL);
        BriroRel.loadIcon(OFFER_WALL);
        await(() -> listener.has("onIconReady:1002"));
        BriroRel.showIcon(OFFER_WALL);
        BriroRel.loadIcon(OFFER_WALL);
        await(() -> listener.has("onIconLoadFailed:1002:202"));
        // Moving the last load 61 s into the past clears the delay, and deleting the template's
        // bundled file makes the load fail with 203 instead.
        setCapRecord(OFFER_WALL, "LastLoadTime", System.currentTimeMillis() - 61000);
        assertTrue(BundleUtils.getBundleFile(config(OFFER_WALL).getTemplateUrl()).delete());
        BriroRel.loadIcon(OFFER_WALL);
        await(() -> listener.has("onIconLoadFailed:1002:203"));

        // A placement with no tasks fails with 204; a null config fails with 112 for both load and
        // show.
        SpinEnvironment.Singleton.adConfig.getPlacements().put("1999", new PlacementConfig()
                .setPlacementName("1999").setTasks(new LinkedList()));
        SpinEnvironment.Singleton.adConfig.getPlacements().put("1998", null);
        BriroRel.loadIcon("1999");
        BriroRel.loadIcon("1998");
        assertNull(BriroRel.showIcon("1998"));
        await(() -> listener.has("onIconLoadFailed:1999:204") && listener.has("onIconLoadFailed:1998:112")
                && listener.has("onIconShowFailed:1998:112"));
    }
}
