/*
 * Tests the audio cache service as the app and a bound client use it: downloads from a local HTTP
 * server, the cache-hit and error paths, cancelling, deleting, saving and loading named cache
 * maps, and dropping least recently used items. Requests go in as explicit intents that a Host
 * runs in the test, and outcomes are read from the local broadcasts it records, from the bound
 * controller and from files on disk. Two latches let a test hold the server's replies to /slow/
 * paths and know when such a request has arrived, so a download can be caught while it is under
 * way.
 */
package com.telnevio.suaragereja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix from which every action, extra and broadcast name in these tests is built.
     */
    private static final String P = "com.telnevio.suaragereja.";
    /**
     * Suffixes of the AudioCache broadcasts the Host records; setUp turns each into a full action
     * and adds one from the loader and one from the downloader.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
        "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};
    /**
     * Body served for every path ending in .mp3: 100000 zero bytes, so downloaded files can be
     * compared byte for byte and the notification's progress checked against this length.
     */
    private static final byte[] AUDIO = new byte[100000];

    // Holds back the replies to /slow/ until released.
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Counted down when a /slow/ request reaches the server, so a test can wait until a download
     * is under way before cancelling it.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;
    private CacheController controller;

    /**
     * Each test gets mounted external storage, a fresh server on a free port, and a Host whose
     * receiver is registered before the service is created, so broadcasts from the service's
     * creation onward are recorded.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which uri() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: names ending in .mp3 get audio/mpeg and AUDIO, anything
        // else text/html and the 4-byte "<p/>"; paths starting with /missing get status 404, so
        // /missing.mp3 answers 404 with an audio body.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean audio = path.endsWith(".mp3");
            try {
                if (path.startsWith("/slow/")) {
                    slowRequested.countDown();
                    // The handler thread waits here until slow is released, holding the reply
                    // back; tearDown releases it so a held request can finish.
                    slow.await();
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // The declared length matches the body written below: 100000 for audio, 4 for the
            // page.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio ? AUDIO.length : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio ? AUDIO : "<p/>".getBytes());
            }
        });
        server.start();
        // Eleven actions: the nine from BROADCASTS plus the two added below.
        final String[] actions = new String[BROADCASTS.length + 2];
        for (int i = 0; i < BROADCASTS.length; i++)
            actions[i] = P + "AudioCache.broadcast." + BROADCASTS[i];
        actions[BROADCASTS.length] = P + "AudioCacheLoader.broadcast.LOADED";
        actions[BROADCASTS.length + 1] = P + "FileDownloader.broadcast.CANCELLED";
        host = new Host(actions);
        // A bound client: the service comes through its ServiceBinder.
        service = host.service(AudioCacheService.class);
        // The service comes back from onBind, cast to the binder type it returns; the tests then
        // drive it through the CacheController view a bound client gets.
        controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets any handler still held on a /slow/ request return before
        // the server stops without waiting.
        slow.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * For example action("DOWNLOAD", "FROM_URI", u) names the AudioCache.action.DOWNLOAD action,
     * targets AudioCacheService and carries u under extra.FROM_URI.
     */
    private Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class)
            .putExtra(P + "extra." + extra, value);
    }

    /**
     * startService only queues the intent; runStarted hands it, and any service started while it
     * is handled, to the Host's service instances.
     */
    private void send(Intent intent) throws Exception {
        host.app.startService(intent);
        host.runStarted();
    }

    /**
     * Collects, in arrival order, the STATUS extra of each recorded broadcast whose FILE extra is
     * the key; intents already taken by Host.await are no longer in the list and are not counted.
     */
    private List<String> statuses(String key) {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : host.received)
            if (key.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    /**
     * Sends a DOWNLOAD request and returns the TO_PATH of the next DOWNLOADED broadcast.
     */
    private String download(String name) throws Exception {
        send(action("DOWNLOAD", "FROM_URI", uri(name)));
        return host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    /**
     * a.mp3 answers at once while slow/b.mp3 is held until the latch is released, so a's download
     * completes and is checked before b's reply is let through. After both, the working map is
     * saved under its name, the autoplay intent has fired and the service has left the foreground.
     */
    @Test
    public void downloadsTwoFilesAndSavesTheMap() throws Exception {
        service.switchCache("downloads", false);
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
            PendingIntent.FLAG_IMMUTABLE);
        send(action("DOWNLOAD", "FROM_URI", uri("a.mp3")).putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // Queued through the bound controller rather than an intent; true is expected for a URI
        // not yet queued.
        assertTrue(controller.queueDownload(uri("slow/b.mp3")));

        assertEquals(uri("a.mp3"), host.await(P + "AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        final String pathA = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Read after a's DOWNLOADED broadcast, the download notification shows progress equal to
        // its maximum, both the 100000-byte length of AUDIO.
        final Notification progress = shadowOf((NotificationManager) host.app.getSystemService(
            NotificationManager.class)).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        slow.countDown();
        final String pathB = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The saved map's file name is the one given to switchCache.
        assertEquals("downloads", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // The file lands in the cache directory under the last segment of the URI.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), pathA);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(pathA).toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(pathB).toPath()));
        // a passes through exactly these three states, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri("a.mp3")));
        assertTrue(controller.isDownloaded(uri("slow/b.mp3")));
        // The autoplay PendingIntent is the first broadcast sent through the application, showing
        // it was fired.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A 200 reply typed text/html is refused with a message naming that type, and a 404 reply
     * gives a message naming the status. Either way the item's status becomes ERROR, it is no
     * longer pending and the service leaves the foreground.
     */
    @Test
    public void refusedReplyAndHttpErrorEndInError() throws Exception {
        send(action("DOWNLOAD", "FROM_URI", uri("page")));
        assertTrue(host.await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        send(action("DOWNLOAD", "FROM_URI", uri("missing.mp3")));
        assertTrue(host.await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        assertEquals(CacheItem.Status.ERROR, controller.getItem(uri("page")).status);
        assertEquals(CacheItem.Status.ERROR, controller.getItem(uri("missing.mp3")).status);
        assertFalse(service.isPendingDownload(uri("page")) || service.isPendingDownload(uri("missing.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A second request for a file already downloaded is answered with ALREADY_IN_CACHE and the
     * same path, and the item's status is READY.
     */
    @Test
    public void cachedFileIsOnlyMarkedReady() throws Exception {
        final String path = download("a.mp3");
        send(action("DOWNLOAD", "FROM_URI", uri("a.mp3")));
        assertEquals(path, host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, controller.getItem(uri("a.mp3")).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The request for slow/c.mp3 is awaited so the cancel reaches a download in progress; the
     * cancel goes to FileDownloader, which Host runs as one instance, so it reaches the downloader
     * doing that work.
     */
    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        send(action("DOWNLOAD", "FROM_URI", uri("slow/c.mp3")));
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        send(new Intent(P + "FileDownloader.action.CANCEL").setClass(host.app, FileDownloader.class));
        // Released only after the cancel has been handled, so the held reply finishes and the
        // cancelled download can wind down.
        slow.countDown();
        host.await(P + "FileDownloader.broadcast.CANCELLED");
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri("slow/c.mp3")));
        // No file remains at the path the item would have had.
        assertFalse(new File(service.getItemPath(uri("slow/c.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Deleting a downloaded item removes its file and clears the downloaded flag but keeps the
     * item, with status READY.
     */
    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        final String path = download("a.mp3");
        send(action("DELETE", "FROM_URI", uri("a.mp3")));
        assertEquals(path, host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(controller.isDownloaded(uri("a.mp3")));
        assertEquals(CacheItem.Status.READY, controller.getItem(uri("a.mp3")).status);

        // A folder with a file in it can't be deleted.
        final File folder = new File(service.getCacheDirectory(), "folder");
        // mkdirs makes both folder and inside as directories, so folder is not empty and deleting
        // it as a file fails.
        assertTrue(new File(folder, "inside").mkdirs());
        // Points the key "folder" straight at that directory in the working map.
        service.cache.setPath("folder", folder.getPath());
        // The request is accepted even though the deletion then fails; the failure comes back as
        // an ERROR broadcast with the unable_to_delete_file text for that path.
        assertTrue(controller.deleteItem("folder"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
            host.await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * Covers three things in turn: a save of the working cache that is skipped until something
     * changes, a load into the registry of a cache that is not the working one, and cancelling a
     * save that is stuck waiting for the map.
     */
    @Test
    public void savesLoadsAndCancelsSaving() throws Exception {
        service.switchCache("five", false);
        assertNotNull(host.await(P + "AudioCache.broadcast.ERROR")); // no file yet
        // An empty FILENAME means the working cache, as the SAVED broadcast below naming "five"
        // shows.
        send(action("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).getNextStartedService()); // nothing changed
        // Setting k to DOWNLOADING with progress 40 is the change the next ONLY_IF_CHANGED request
        // needs before it saves.
        controller.setItemStatusAt("k", 40, CacheItem.Status.DOWNLOADING);
        send(action("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals("five", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Loaded while another cache is the working one, then switched to.
        service.switchCache("scratch", false);
        // "five" is loaded while "scratch" is working; its map becomes reachable through getCache
        // with k's progress of 40, and switching to it makes k visible through the controller.
        send(action("LOAD_CACHE", "FILENAME", "five"));
        host.await(P + "AudioCacheLoader.broadcast.LOADED");
        assertEquals(40, AudioCacheService.getCache("five").getItem("k").progress);
        service.switchCache("five", false);
        assertEquals(CacheItem.Status.DOWNLOADING, controller.getItem("k").status);

        // A save blocked on the map is cancelled.
        final AudioCacheMap map = AudioCacheService.getCache("five");
        // Holding the map's monitor on the test thread makes the saver's worker block when it
        // synchronizes on the same map, so the cancel arrives while the save is stuck.
        synchronized (map) {
            send(action("SAVE_CACHE", "FILENAME", "five"));
            // Polls every 5 ms, failing after 10 seconds, until the saver's thread is seen
            // blocked.
            for (long end = System.currentTimeMillis() + 10000; !saverIsBlocked(); Thread.sleep(5))
                assertTrue(System.currentTimeMillis() < end);
            send(new Intent(P + "AudioCacheSaver.action.CANCEL").setClass(host.app, AudioCacheSaver.class)
                .putExtra(P + "extra.FILENAME", "five"));
            // Host does not destroy stopped services, so the destruction the device would perform
            // is done by hand while the map is still held.
            host.service(AudioCacheSaver.class).onDestroy(); // the stopped service is destroyed
        }
        // Once the monitor is released the saver goes on, and a CANCELLED broadcast for "five" is
        // expected.
        assertEquals("five", host.await(P + "AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FILENAME"));
    }

    /**
     * True when a thread with the saver's worker name is in BLOCKED state, that is, waiting for a
     * monitor such as the map held above.
     */
    private static boolean saverIsBlocked() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("IntentService[AudioCacheSaver]") && thread.getState() == Thread.State.BLOCKED)
                return true;
        return false;
    }

    /**
     * The first load leaves the working map in place; a second load of the same name must still
     * run and broadcast LOADED rather than be skipped.
     */
    @Test
    public void loadedNameThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        // An empty map of capacity 4 stored under "other".
        new AudioCacheMap(4, null).save(host.app, "other", new CancelSignalImpl());
        send(action("LOAD_CACHE", "FILENAME", "other"));
        host.await(P + "AudioCacheLoader.broadcast.LOADED"); // the service keeps its working map
        send(action("LOAD_CACHE", "FILENAME", "other"));
        assertNotNull(host.await(P + "AudioCacheLoader.broadcast.LOADED"));
    }

    /**
     * Started with host.start, so services the requests start stay queued and can be inspected.
     * The save is queued first; the load starts nothing until the save finishes, and LOADED for
     * "pending" follows SAVED.
     */
    @Test
    public void loadOfANameBeingSavedWaitsForTheSave() throws Exception {
        service.switchCache("pending", false);
        host.await(P + "AudioCache.broadcast.ERROR"); // no file yet
        host.start(action("SAVE_CACHE", "FILENAME", "pending"));
        host.start(action("LOAD_CACHE", "FILENAME", "pending"));
        final Intent saver = shadowOf(host.app).getNextStartedService();
        // The load request has started no loader while the save is still pending.
        assertNull(shadowOf(host.app).getNextStartedService()); // no loader yet
        // Running the saver; the runStarted inside await then picks up the loader once it has been
        // started.
        host.start(saver);
        host.await(P + "AudioCache.broadcast.SAVED");
        assertEquals("pending", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    /**
     * A change made after a save has begun is not counted as saved, so a later save with
     * ONLY_IF_CHANGED still runs and broadcasts SAVED.
     */
    @Test
    public void changeMadeWhileSavingIsSavedLater() throws Exception {
        service.switchCache("timed", false);
        controller.setItemStatus("k", CacheItem.Status.QUEUED);
        send(action("SAVE_CACHE", "FILENAME", ""));
        // The pause gives the saver's thread time to start before the second change.
        Thread.sleep(5);
        controller.setItemStatus("k", CacheItem.Status.READY); // while saving
        host.await(P + "AudioCache.broadcast.SAVED");
        send(action("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNotNull(host.await(P + "AudioCache.broadcast.SAVED"));
    }

    /**
     * Loading with MERGE_AND_DELETE adds the stored items to the working map instead of
     * registering the stored map, then removes the stored file; the working map stays the one
     * registered as "work", and "stored" is not registered.
     */
    @Test
    public void mergeAndDeleteLoadMergesTheStoredMap() throws Exception {
        final AudioCacheMap stored = new AudioCacheMap(4, null);
        stored.setStatus("stored-key", CacheItem.Status.READY);
        stored.save(host.app, "stored", new CancelSignalImpl());
        service.switchCache("work", false);
        controller.setItemStatus("work-key", CacheItem.Status.QUEUED);

        send(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "stored")
            .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertEquals("stored", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(controller.isCached("stored-key") && controller.isCached("work-key"));
        assertSame(service.cache, AudioCacheService.getCache("work"));
        assertNull(AudioCacheService.getCache("stored"));
        // The stored file may still exist when LOADED arrives, so its removal is polled for up to
        // 5 seconds.
        final long end = System.currentTimeMillis() + 5000;
        while (host.app.getFileStreamPath("stored").exists() && System.currentTimeMillis() < end)
            Thread.sleep(5);
        assertFalse(host.app.getFileStreamPath("stored").exists());
    }

    /**
     * A FileDownloader DOWNLOADED broadcast for a cache that is not the working one is passed on
     * as an AudioCache DOWNLOADED with the same path, recorded in the map stored under that
     * cache's name and left out of the working map.
     */
    @Test
    public void downloadForAnotherCacheGoesToTheUpdater() throws Exception {
        service.switchCache("seven", false);
        // sendBroadcast only queues delivery on the main looper; await idles it, which delivers
        // this broadcast.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
            new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "elsewhere")
                .putExtra(P + "extra.FROM_URI", uri("e.mp3"))
                .putExtra(P + "extra.TO_PATH", "/audio/e.mp3"));
        assertEquals("/audio/e.mp3", host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Reads the "elsewhere" map back from storage to see what was written.
        final AudioCacheMap elsewhere = AudioCacheLoader.read(host.app, "elsewhere", new CancelSignalImpl());
        assertTrue(elsewhere.isDownloaded(uri("e.mp3")));
        assertEquals("/audio/e.mp3", elsewhere.getPath(uri("e.mp3")));
        assertFalse(controller.isCached(uri("e.mp3")));
    }

    /**
     * The listener hears status changes of the working map: the flag change adds no entry, so only
     * the DOWNLOADING change at progress 70 is heard. Reads through the controller see k as both
     * cached and downloaded and report nothing for an unknown key.
     */
    @Test
    public void boundClientReadsTheWorkingMapAndHearsOfChanges() {
        final List<String> heard = new ArrayList<>();
        controller.setStatusListener((key, status) -> heard.add(key + " " + status));
        controller.setItemStatusAt("k", 70, CacheItem.Status.DOWNLOADING);
        controller.setItemFlag("k", true);
        assertEquals(List.of("k DOWNLOADING"), heard);
        assertTrue(controller.isCached("k") && controller.isDownloaded("k"));
        assertEquals(70, controller.getItem("k").progress);
        assertFalse(controller.isCached("other"));
    }

    /**
     * Capacity 2 and three items, with k0 read after each add so it is the most recently used.
     * After k0 and k1 the order from oldest is k1, k0, so adding k2 drops k1, which is broadcast
     * as DELETED and its file removed.
     */
    @Test
    public void leastRecentlyUsedItemIsDroppedPastCapacity() throws Exception {
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        final File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // Real temporary files, so the removal of the dropped item's file can be checked.
            files[i] = File.createTempFile("item", ".mp3");
            service.cache.setPath("k" + i, files[i].getPath());
            controller.getItem("k0"); // k0 stays the most recently used
        }
        assertEquals("k1", host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(files[1].exists());
        assertTrue(controller.isCached("k0") && controller.isCached("k2") && !controller.isCached("k1"));
    }
}
