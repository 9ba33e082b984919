package com.brirorel.sdk;

import android.app.Application;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.brirorel.sdk.code.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import static com.brirorel.sdk.code.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends SdkTestBase {

    private static final String APP = "com.example.partner";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File(SpinEnvironment.Singleton.getDownloadFilePath(), APP + ".apk");
    private final List<String> sent = new ArrayList<>(); // scripts run in the page, spaces squeezed
    private String lastJs;
    private AdWebView webView;

    /** FileProvider keeps the roots it found in a static map, but each test has new app folders. */
    private String link(String path) {
        return server.baseUrl() + path + "#" + Uri.encode("{\"appId\":\"" + APP + "\",\"name\":\"P\",\"title\":\"P\",\"icon\":\"i\"}");
    }

    private static byte[] demoApk() {
        byte[] bytes = new byte[262144];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        return bytes;
    }

    /** initSdk, waits for the receivers it registers, and returns the offer wall page's bridge. */
    private OfferJsInterface page() {
        initSdk();
        await(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))));
        webView = BannerAd.getController(OFFER_WALL).getWebView();
        return (OfferJsInterface) shadowOf(webView).getJavascriptInterface(AdWebView.BRIDGE_NAME);
    }

    /** Runs the main looper a task at a time, keeping each script sent to the page, until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != null && js != lastJs) sent.add(js.replaceAll(" +", " "));
                lastJs = js;
            }
            if (condition.getAsBoolean()) return;
            assertTrue("timed out, sent " + sent, System.currentTimeMillis() < end);
        }
    }

    private long sent(String type) {
        return sent.stream().filter(js -> js.contains("type: \"" + type + "\"")).count();
    }

    private static DownloadInfo record(String appId) {
        String value = DownloadKeyValueProvider.getInstance().getValueAs(appId, String.class);
        return value == null ? new DownloadInfo() : new DownloadInfo(Uri.decode(value));
    }

    private static DownloadInfo store(String appId, int status, String url) {
        DownloadInfo info = new DownloadInfo();
        info.setAppId(appId);
        info.setUrl(url);
        info.setFilePath(SpinEnvironment.Singleton.getDownloadFilePath() + appId + ".apk");
        info.setStatus(status);
        DownloadKeyValueProvider.getInstance().putValue(appId, info.toEncodedString());
        return info;
    }

    private void installApp() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        pm.installPackage(info);
        ComponentName main = new ComponentName(APP, APP + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private void assertStarted(String what) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(what, what.startsWith("content:") ? intent.getData() + " " + intent.getType()
                : intent.getComponent().getClassName());
    }

    private static final String INSTALLER = "content://com.fentalix.bingo.brirorel.fileprovider/brirorel/download/"
            + APP + ".apk application/vnd.android.package-archive";

    private long installEvents() {
        return server.events().stream().filter(e -> e.optString("name").equals("install")
                && APP.equals(e.optJSONObject("ext").optString("pkg"))).count();
    }

    @Test
    @Config(qualifiers = "ar") // a locale whose digits are not ASCII
    public void apkLinkDownloadsInstallsLaunchesAndReportsTheApp() throws Exception {
        OfferJsInterface bridge = page();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("/files/demo.apk")));
        until(() -> sent("dl.success") == 1 && shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(sent.get(0).endsWith("type: \"dl.start\", app: { id: \"\", appId: \"" + APP + "\", status: 0 } })"));
        assertTrue(sent.get(sent.size() - 2).contains("dl.progress\", app: { id: \"\", appId: \"" + APP + "\", received: 262144, size: 262144"));
        assertArrayEquals(demoApk(), Files.readAllBytes(apk.toPath()));
        assertStarted(INSTALLER);

        assertEquals("[{\"appId\":\"" + APP + "\",\"status\":1}]", bridge.getDownloadApps("{\"fields\":[\"appId\",\"status\"],\"status\":[1,2]}"));
        assertEquals("[]", bridge.getDownloadApps("{\"status\":[5]}"));
        bridge.installApp(APP);
        assertStarted(INSTALLER);

        installApp();
        long reported = installEvents();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
        until(() -> sent("dl.installed") == 1 && record(APP).getStatus() == REPORTED && installEvents() == reported + 1);
        assertTrue(sent.get(sent.size() - 1).endsWith("status: " + INSTALLED + " } })"));
        assertStarted(APP + ".Main");
    }

    @Test
    public void serverErrorFailsAndReDownloadStartsOverOnceTheLinkAnswers() throws Exception {
        OfferJsInterface bridge = page();
        shadowOf(webView).getDownloadListener().onDownloadStart(link("/status/500"), "", "", "", 0);
        until(() -> sent("dl.failed") == 1);
        assertEquals(FAILED, record(APP).getStatus());
        bridge.reDownload(APP);
        until(() -> sent("dl.failed") == 2 && sent("dl.start") == 2);

        DownloadInfo info = record(APP); // the link answers again
        info.setUrl(link("/files/demo.apk"));
        DownloadKeyValueProvider.getInstance().putValue(APP, info.toEncodedString());
        bridge.reDownload(APP);
        until(() -> sent("dl.success") == 1);
        assertArrayEquals(demoApk(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void cutOffDownloadResumesFromTheStoredLengthAtInit() throws Exception {
        byte[] partial = new byte[262144];
        Arrays.fill(partial, 0, 100_000, (byte) 7); // marks the bytes received before the cut
        File part = new File(SpinEnvironment.Singleton.getTempDownloadPath(), APP + ".apk");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), partial);
        DownloadInfo info = store(APP, DOWNLOADING, link("/files/demo.apk"));
        info.setSize(partial.length);
        info.setReceived(100_000);
        info.setDownloadTimes(1);
        DownloadKeyValueProvider.getInstance().putValue(APP, info.toEncodedString());

        initSdk();
        await(() -> record(APP).getStatus() == DOWNLOADED && shadowOf(app).peekNextStartedActivity() != null);
        System.arraycopy(demoApk(), 100_000, partial, 100_000, partial.length - 100_000);
        assertArrayEquals(partial, Files.readAllBytes(apk.toPath()));
        assertEquals(2, record(APP).getDownloadTimes());

        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // ignores Range
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, demoApk().length);
            ex.getResponseBody().write(demoApk());
            ex.close();
        });
        plain.start();
        Files.write(part.toPath(), partial);
        info.setUrl("http://127.0.0.1:" + plain.getAddress().getPort() + "/demo.apk");
        DownloadKeyValueProvider.getInstance().putValue(APP, info.toEncodedString());
        DownloadTasks.restartDownloads();
        await(() -> record(APP).getStatus() != DOWNLOADING);
        plain.stop(0);
        assertArrayEquals(demoApk(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void startDownloadFollowsTheStoredStatus() throws Exception {
        page();
        Uri uri = Uri.parse(link("/files/demo.apk"));
        store(APP, DOWNLOADING, uri.toString());
        DownloadTasks.startDownload(uri); // already downloading: nothing
        assertTrue(DownloadTasks.getTasks().isEmpty() && shadowOf(app).peekNextStartedActivity() == null);

        store(APP, DOWNLOADED, uri.toString());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        DownloadTasks.startDownload(uri); // downloaded: installs the apk
        assertStarted(INSTALLER);

        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = APP;
        shadowOf(app.getPackageManager()).installPackage(noLauncher);
        long reported = installEvents();
        store(APP, INSTALLED, uri.toString());
        DownloadTasks.startDownload(uri); // installed without a launcher: nothing opens, the install is reported
        assertEquals(REPORTED, record(APP).getStatus());
        assertNull(shadowOf(app).peekNextStartedActivity());

        installApp();
        store(APP, INSTALLED, uri.toString());
        DownloadTasks.startDownload(uri); // installed: launches the app and reports the install once
        assertStarted(APP + ".Main");
        assertEquals(REPORTED, record(APP).getStatus());
        DownloadTasks.startDownload(uri);
        assertStarted(APP + ".Main");

        for (int status : new int[]{FAILED, QUEUED}) { // failed or queued: downloads anew
            store(APP, status, uri.toString());
            apk.delete();
            DownloadTasks.startDownload(uri);
            until(() -> record(APP).getStatus() == DOWNLOADED && DownloadTasks.getTasks().isEmpty());
            assertEquals(262144, apk.length());
        }
        settle(100);
        assertEquals(reported + 2, installEvents());
    }

    @Test
    public void recoverTasksKeepsOnlyRecordsThatStillMatter() {
        installApp();
        store(APP, DOWNLOADED, "u");
        store("com.example.removed", REPORTED, "u");
        store("com.example.pending", DOWNLOADED, "u");
        DownloadKeyValueProvider.getInstance().putValue("com.example.blank", Uri.encode("{}"));
        DownloadTasks.recoverTasks();
        assertEquals(REPORTED, record(APP).getStatus());
        assertEquals(DOWNLOADED, record("com.example.pending").getStatus());
        assertEquals(List.of(APP, "com.example.pending"), DownloadKeyValueProvider.getInstance().getKeys());
    }

    @Test
    public void linkWithoutAppJsonGoesToTheSystemDownloadManager() throws Exception {
        page();
        String url = server.baseUrl() + "/files/demo.apk";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertStarted("content://com.fentalix.bingo.brirorel.fileprovider/downloads/" + file.getName() + " application/vnd.android.package-archive");
        assertTrue(DownloadKeyValueProvider.getInstance().getKeys().isEmpty());
    }
}
