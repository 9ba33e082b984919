package com.brirorel.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brirorel.sdk.activity.WebActivity;
import com.brirorel.sdk.code.AdWebView;
import com.brirorel.sdk.code.BannerAd;
import com.brirorel.sdk.code.OfferJsInterface;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.code.SpinKeyValueProvider;
import com.brirorel.sdk.code.WebController;
import com.brirorel.sdk.utils.provider.BriroRelProvider;
import com.brirorel.sdk.web.WebSessionManager;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's bridge, played by calling it as the page does; JSON is written with ' for ". */
public class BridgeTest extends SdkTestBase {

    private AdWebView view;
    private OfferJsInterface bridge;

    /** initSdk, waits for the new background session, takes the offer wall's page bridge. */
    private void openBridge() {
        Object before = session("webContainer");
        initSdk();
        await(() -> session("webContainer") != null && session("webContainer") != before);
        bridge = bridgeOf(view = BannerAd.getController(OFFER_WALL).getWebView());
    }

    private static OfferJsInterface bridgeOf(WebView webView) {
        return (OfferJsInterface) shadowOf(webView).getJavascriptInterface(AdWebView.BRIDGE_NAME);
    }

    private static <T> T session(String field) {
        return ReflectionHelpers.getField(WebSessionManager.getInstance(), field);
    }

    private static String q(String json) {
        return json.replace('\'', '"');
    }

    private static String url(String path) {
        return SpinEnvironment.Singleton.getServerUrl() + path;
    }

    private static String lastJs(WebView webView) {
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** The page calls fun with param; returns what the SDK passed to the page's function cb. */
    private JSONObject call(String fun, String cb, String param) throws Exception {
        bridge.invoke(fun, q("{'cb':'" + cb + "','data':{'param':" + param + "}}"));
        await(() -> lastJs(view).startsWith(cb + "("));
        return new JSONObject(lastJs(view).substring(cb.length() + 1, lastJs(view).length() - 1));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appFunctionsGetTheirParamsAndAnswerThePage_otherCallsFail() throws Exception {
        openBridge();
        String[] params = new String[1];
        BriroRel.addJsMethod("appEcho", context -> {
            params[0] = context.getParams();
            context.setResult(new JSONObject(Map.of("ok", 1)));
        });
        assertEquals(q("{'ok':1}"), call("appEcho", "cbA", "{'k':'v'}").toString());
        assertEquals(q("{'k':'v'}"), params[0]);

        assertEquals(-1, call("noSuchFunction", "cbB", "{}").getInt("code"));
        // a message without data fails the same way for SDK and app functions
        for (String fun : new String[]{"cancelTask", "appEcho"}) {
            bridge.invoke(fun, q("{'cb':'cb" + fun + "'}"));
            await(() -> lastJs(view).equals("cb" + fun + q("({'code':-1})")));
        }
    }

    @Test
    public void pageInformationIsBuiltFromTheConfigTheDeviceAndTheApp() throws Exception {
        OfferJsInterface early = bridgeOf(BannerAd.getController(OFFER_WALL).getWebView());
        assertEquals("{}||{}", early.getPlacement() + "|" + early.getOfferWallPid() + "|" + early.getMowConfiguration());

        initSdkAndLoad();
        assertTrue(new JSONObject(early.getPlacement()).getString("tml").startsWith("file:/"));
        JSONObject basic = new JSONObject(early.getBasicFields());
        assertEquals(APP_KEY + " com.fentalix.bingo 1.0.4", basic.getString("appk") + " " + basic.getString("pkg") + " " + basic.getString("av"));
        assertEquals("ok-1", new JSONObject(early.getMowBasicFields()).getString("okid"));
        assertEquals("com.fentalix.bingo", new JSONObject(early.getHostApp()).getString("bundle"));
        assertEquals(OFFER_WALL, early.getOfferWallPid());
        JSONObject mow = new JSONObject(early.getMowConfiguration());
        assertEquals(1, mow.getJSONObject("mow").getInt("v"));
        assertEquals(url("/files/session.html"), mow.getString("cud"));
    }

    @Test
    public void pageSettingsAreKeptInTheSdkStore() {
        openBridge();
        bridge.setConfigs(q("{'theme':'dark','level':3}"));
        bridge.setConfigs(q("{'theme':'light'}"));
        assertEquals(q("{'theme':'light','level':'3'}"), bridge.getConfigs(q("['theme','level','missing']")));
        assertEquals("light", SpinKeyValueProvider.getInstance().getValueAs("theme", String.class));
    }

    @Test
    public void pageListsAppsAndOpensAppsLinksAndScreens() throws Exception {
        openBridge();
        JSONObject apps = new JSONObject(bridge.getInstalledApp(q("['com.fentalix.bingo']")));
        assertEquals(1, apps.length());
        assertEquals("1.0.4", apps.getJSONObject("com.fentalix.bingo").getString("version"));

        nextStarted();
        bridge.openApp("com.fentalix.bingo");
        assertEquals(UnityPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        bridge.openBrowser("https://example.com/page");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/page", browser.getAction() + " " + browser.getDataString());
        bridge.openWebview("https://example.com/inner");
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/inner", web.getStringExtra("Url"));
        bridge.openInteractive();
        assertEquals(OFFER_WALL, nextStarted().getStringExtra("PlacementId"));
        await(() -> listener.has("onIconClick:" + OFFER_WALL));
    }

    @Test
    public void pageChecksAndRequestsPermissionsAndOpensTheirSettings() {
        openBridge();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        assertEquals(q("['android.permission.CAMERA']"), bridge.checkPermissions(q("['android.permission.INTERNET','android.permission.CAMERA']")));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("PlacementId", OFFER_WALL);
        ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class, intent).setup();
        ViewGroup root = screen.get().findViewById(android.R.id.content);
        OfferJsInterface screenBridge = bridgeOf((WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0));
        screenBridge.grantPermission("android.permission.CAMERA");
        idle();
        assertEquals("android.permission.CAMERA", shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        screen.pause().stop().destroy();

        String[][] vendors = {{"Google", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}, {"Xiaomi", "miui.intent.action.APP_PERM_EDITOR"},
                {"HUAWEI", "com.huawei.systemmanager"}};
        nextStarted();
        for (String[] vendor : vendors) {
            ShadowBuild.setManufacturer(vendor[0]);
            bridge.openPermissionSettings();
            Intent settings = nextStarted();
            assertEquals(vendor[1], settings.getComponent() != null ? settings.getComponent().getPackageName() : settings.getAction());
        }
    }

    @Test
    public void pageCreatesWritesAndReadsATable() throws Exception {
        openBridge();
        assertEquals(0, call("execSQL", "c1", "{'sql':'CREATE TABLE IF NOT EXISTS scores (id INTEGER PRIMARY KEY, name TEXT, pts INTEGER)'}").getInt("code"));
        assertEquals(1, call("insertOrUpdate", "c2", "{'table':'scores','contentValue':{'id':1,'name':'ann','pts':5}}").getJSONObject("data").getLong("id"));
        assertEquals(0, call("insertOrUpdate", "c3", "{'table':'scores','contentValues':[{'id':2,'name':'bob','pts':7},"
                + "{'id':1,'name':'ann','pts':9,'sqlCondition':'id=1'}]}").getInt("code"));
        JSONObject read = call("querySql", "c4", "{'table':'scores','projection':['name','pts'],'selection':'pts>?','selectionArgs':['6'],'order':'id'}");
        assertEquals(q("{'code':0,'data':[{'name':'ann','pts':9},{'name':'bob','pts':7}]}"), read.toString());

        assertEquals(-1, call("execSQL", "c5", "{'sql':'NOT SQL'}").getInt("code"));
    }

    @Test
    public void pageRequestsGoThroughTheSdk() throws Exception {
        openBridge();
        JSONObject get = call("sendRequest", "r1", "{'url':'" + url("/echo?x=1") + "','method':'GET','header':{'X-Page':'p'}}").getJSONObject("data");
        assertEquals(200, get.getInt("code"));
        JSONObject echo = new JSONObject(get.getString("response"));
        assertEquals("x=1 p", echo.getString("query") + " " + echo.getJSONObject("headers").getString("x-page"));
        assertEquals("echo", get.getJSONObject("header").getString("X-stub"));
        for (String gzip : new String[]{"false", "true"}) {
            JSONObject post = call("sendRequest", "r2" + gzip, "{'url':'" + url("/echo") + "','method':'POST','gzip':" + gzip + ",'body':'hi'}");
            assertEquals("hi", new JSONObject(post.getJSONObject("data").getString("response")).getString("body"));
        }
        assertEquals(503, call("sendRequest", "r3", "{'url':'" + url("/status/503") + "','method':'GET'}").getJSONObject("data").getInt("code"));
        assertEquals(-1, call("sendRequest", "r4", "{'url':'http://127.0.0.1:1/x','method':'GET'}").getInt("code"));
    }

    @Test
    public void pageSchedulesTasksSavesFilesSharesAndReadsTheTime() throws Exception {
        openBridge();
        assertTrue(call("scheduleTask", "s1", "{'func':'tick','delay':50}").getBoolean("data"));
        await(() -> lastJs(view).equals("tick()"));
        call("scheduleTask", "s2", "{'func':'late','delay':1000}");
        call("cancelTask", "s3", "{'func':'late'}");
        settle(1200);
        assertEquals(q("s3({'code':0,'data':true})"), lastJs(view));

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
        JSONObject files = call("pickFiles", "p1", "{'files':[{'type':'base64','name':'a.jpg','url':'" + png + "'},"
                + "{'url':'" + url("/files/interactive.png") + "'},{'url':'" + url("/files/missing.png") + "'}]}").getJSONObject("data");
        assertEquals(files.toString(), 2, files.getJSONArray("saved").length());
        assertEquals(3, files.getJSONArray("failed").getJSONObject(0).getInt("err"));

        nextStarted();
        call("share", "sh1", "{'mt':'text/plain','text':'T'}");
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND + " T", send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        long time = Long.parseLong(call("getUsageEventTime", "u1", "{}").getString("data"));
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
    }

    @Test
    public void providerRunsStatementsAndInsertsOrUpdatesRows() {
        initSdk();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = BriroRelProvider.buildUri(RuntimeEnvironment.getApplication(), "items");
        assertEquals("com.fentalix.bingo.ow.database.AUTHORITY", uri.getAuthority());
        assertEquals(0, resolver.call(uri, "execSQLS", q("['CREATE TABLE items (k TEXT PRIMARY KEY, v TEXT)']"), null).getInt("code"));
        assertNull(resolver.call(uri, "execSQLS", "not json", null));

        Bundle result = resolver.call(uri, "insertOrUpdate", "items", bundle("k", "a", "v", "1"));
        assertTrue(result.getLong("id") > 0 && result.getInt("affected") == 0);
        result = resolver.call(uri, "insertOrUpdate", "items", bundle("k", "a", "v", "2", "sqlCondition", "k='a'"));
        assertTrue(result.getLong("id") == -1 && result.getInt("affected") == 1);

        ContentValues values = new ContentValues();
        values.put("k", "b");
        assertEquals("2", resolver.insert(uri, values).getLastPathSegment());
        values.put("v", "3");
        assertEquals(1, resolver.update(uri, values, "k=?", new String[]{"b"}));
        assertEquals("a=2,b=3,", dump(resolver, uri));
        assertEquals(1, resolver.delete(uri, "k=?", new String[]{"a"}));
        assertEquals(1, resolver.delete(uri, null, null));
    }

    private static Bundle bundle(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    private static String dump(ContentResolver resolver, Uri uri) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"k", "v"}, null, null, "k")) {
            while (cursor.moveToNext()) {
                out.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(',');
            }
        }
        return out.toString();
    }

    @Test
    public void backgroundSessionRelaysPageRequestsAndHearsTheAppLifecycle() throws Exception {
        openBridge();
        AdWebView session = BridgeTest.<WebController>session("webContainer").getWebView();
        assertEquals(url("/files/session.html"), shadowOf(session).getLastLoadedUrl());

        bridge.invoke("executeMow", q("{'cb':'m1','data':{'param':{'act':'sync'}}}"));
        await(() -> lastJs(session).startsWith("window.executeM("));
        assertEquals(q("window.executeM({'act':'sync','cb':'m1'})"), lastJs(session));
        bridgeOf(session).invoke("mowResponse", q("{'data':{'param':{'cb':'m1','data':{'r':7}}}}"));
        await(() -> lastJs(view).startsWith("m1("));
        assertEquals(q("m1({'code':0,'data':{'r':7}})"), lastJs(view));

        BridgeTest.<Collection<?>>session("activeActivities").clear(); // activities of earlier tests' apps
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        await(() -> lastJs(session).contains("app.resume"));
        long before = System.currentTimeMillis();
        game.pause().stop();
        await(() -> lastJs(session).contains("app.pause"));
        long stored = SpinKeyValueProvider.getInstance().getValueAs("last_session_time", Long.class);
        assertTrue(stored >= before);
        assertEquals(String.valueOf(stored), new JSONObject(bridge.getMowBasicFields()).getString("lst"));
        game.destroy();
    }
}
