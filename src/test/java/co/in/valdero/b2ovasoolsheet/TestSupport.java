package co.in.valdero.b2ovasoolsheet;

import android.content.Context;
import android.provider.Settings;

import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.local.AppDatabase;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test set-up: fresh app singletons for each test's new application, the preferences of a
 * device the admin server approved, and the admin server stand-in (stubs/admin_server.py).
 */
public final class TestSupport {
    public static final String DEVICE_ID = "A1B2C3D4E5F60708";
    public static final String MOBILE = "9876543210";
    public static final String PASSWORD = "secret123";

    private static final int STUB_PORT = Integer.getInteger("stub.port", 18765);
    private static final File STUB_STATE = new File(System.getProperty("stub.state", "target/stub-state.json"));
    private static Process stub;

    private TestSupport() {}

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static VasoolRepository repo() {
        return VasoolRepository.getInstance(app());
    }

    /** The date offset days from today, in the dd/MM/yyyy form that records carry. */
    public static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
    }

    /** Drops the process-wide singletons, which would otherwise outlive Robolectric's application. */
    public static void resetApp() throws Exception {
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        AppDatabase old = (AppDatabase) db.get(null);
        if (old != null) {
            drainDb();
            old.close();
        }
        db.set(null, null);
        clearStatic(VasoolRepository.class, "instance");
        clearStatic(SampleDataProvider.class, "instance");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Waits until every queued database write has run: the pool has four threads, and four tasks
     * that wait for each other can only all run once everything queued before them is done.
     */
    public static void drainDb() throws Exception {
        CountDownLatch running = new CountDownLatch(4);
        List<Future<?>> tasks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            tasks.add(AppDatabase.getDatabaseWriteExecutor().submit(() -> {
                running.countDown();
                return running.await(10, TimeUnit.SECONDS);
            }));
        }
        for (Future<?> task : tasks) task.get();
    }

    /** Writes the preferences that an approved device has after registration. */
    public static void approveDevice(boolean loggedIn) {
        app().getSharedPreferences("vasool_device_security", Context.MODE_PRIVATE).edit()
                .putBoolean("is_device_activated", true)
                .putString("account_status", "APPROVED")
                .putString("registered_device_id", DEVICE_ID)
                .putString("registered_mobile_no", MOBILE)
                .putString("registered_password", PASSWORD)
                .putBoolean("is_user_logged_in", loggedIn)
                .commit();
    }

    /** Starts the admin server stand-in once per test run, with the given state. */
    public static void startStub(JSONObject state) throws Exception {
        Files.write(STUB_STATE.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        if (stub != null && stub.isAlive()) return;
        stub = new ProcessBuilder("python3", "stubs/admin_server.py", "--port", String.valueOf(STUB_PORT),
                "--state", STUB_STATE.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stub.destroy()));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", STUB_PORT)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("admin server stand-in did not start");
    }

    public static JSONObject stubState() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(STUB_STATE.toPath()), StandardCharsets.UTF_8));
    }

    /** Idles the main looper until the condition holds, failing after the given time. */
    public static void waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Lets background work (network, database) finish and runs what it posts to the main thread. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            drainDb();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }
}
