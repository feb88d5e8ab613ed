/*
 * Base class for the Robolectric tests. It sets up the device state the app expects, starts the
 * services the app asks for, and clears the app's singletons after each test. One UpdateServer and
 * its config directory are created once per JVM and shared by all subclasses; each test starts
 * with an empty directory and a reset server. Tests drive the app through broadcast, runServices
 * and the alarm helpers, and set or read state around those calls.
 */
package com.valberen.romupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.database.RomUpdateDatabaseHelper;
import com.valberen.romupdate.utils.AppFeatureCache;
import provider.UpdateListTable;
import server.UpdateServer;

/**
 * The host's part for the tests: the device as the app finds it (system uid, setup complete, a
 * network, the features pointing at the update server stand-in), the services that Android would
 * start, and the process end between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected static UpdateServer server;
    protected static File configDir;
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    protected Application app;
    // a started service lives on until it stops, so later starts reach the same instance
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs for each test class, but the null check keeps a single server for the
        // whole JVM. The system properties point the app at that server.
        if (server == null) {
            configDir = Files.createTempDirectory("configs").toFile();
            server = new UpdateServer(configDir);
            System.setProperty("com.oplus.romupdate.url", server.getUrl());
            System.setProperty("com.oplus.romupdate.pubkey", UpdateServer.getPublicKey());
            System.setProperty("com.oplus.romupdate.pubkey_ver", "1");
        }
    }

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowProcess.setUid(Process.SYSTEM_UID);
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        // Sends AsyncTask work to the one BACKGROUND thread, which runServices drains by queueing
        // an empty task behind that work.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        // Empties the served configs so that a file written by one test is not served in the next.
        for (File file : configDir.listFiles()) {
            file.delete();
        }
        server.setFailing(false);
        server.setCheckCycle(0, 0, null);
        server.clearReceived();
    }

    /** The process ends: its singletons go with it. */
    @After
    public void endProcess() {
        Class<?> helper = RomUpdateDatabaseHelper.class;
        // Otherwise the helper's static database would outlive the test. Closing and nulling it,
        // and nulling both instance fields, makes the next test build them anew, as a new process
        // would.
        android.database.sqlite.SQLiteDatabase db = ReflectionHelpers.getStaticField(helper, "database");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(helper, "database", null);
        ReflectionHelpers.setStaticField(helper, "instance", null);
        ReflectionHelpers.setStaticField(AppFeatureCache.class, "instance", null);
    }

    protected void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a Wi-Fi network with subtype 0, marked available, whose connected state
        // follows the flag.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected void writeConfig(String code, byte[] content) throws Exception {
        Files.write(new File(configDir, code).toPath(), content);
    }

    protected int rowCount() {
        try (Cursor cursor = app.getContentResolver().query(UpdateListTable.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    protected static byte[] hex(String hex) {
        // Each pair of hex digits makes one byte: "0aff" gives {0x0a, (byte) 0xff}. A trailing odd
        // digit is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Delivers a broadcast to the manifest's receiver and runs what it starts. */
    protected void broadcast(Intent intent) throws Exception {
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        runServices();
    }

    /** Starts each service the app asked for, as Android would, and waits for its work. */
    protected void runServices() throws Exception {
        int startId = 1;
        while (true) {
            // Idling the main looper first lets receivers and earlier commands post their
            // startService calls before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service is built and created only on its first start. Later intents reuse that
            // controller, so onStartCommand reaches the same instance, with startId counting 1, 2,
            // 3 within one call.
            services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, intent).create())
                    .withIntent(intent).startCommand(0, startId++);
            // The empty task runs only after the tasks queued before it on the single BACKGROUND
            // thread. So get waits for the work the command queued, for up to 30 seconds before it
            // throws TimeoutException.
            BACKGROUND.submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
    }

    /** Fires the next alarm whose intent has this action; null when none is set. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matches on the action of the PendingIntent's saved intent; the first match in the
            // scheduled list is returned, without being sent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Waits for an alarm that the app arms on a thread of its own. */
    protected ShadowAlarmManager.ScheduledAlarm awaitAlarm(String action) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, then returns whatever it
        // finds, which can be null.
        for (int i = 0; i < 100 && alarm(action) == null; i++) {
            Thread.sleep(50);
        }
        return alarm(action);
    }
}
