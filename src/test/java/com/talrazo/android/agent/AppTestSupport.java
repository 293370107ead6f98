package com.talrazo.android.agent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import com.talrazo.android.agent.db.DaoSession;

/**
 * Base of the Robolectric tests: the app's static singletons outlive a test in one sandbox, and
 * AgentApplication refuses a second onCreate, so they are reset after each test.
 */
public abstract class AppTestSupport {

    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void resetSingletons() throws Exception {
        background.shutdownNow();
        DBOpenHelper helper = (DBOpenHelper) staticField(DBOpenHelper.class, "dbOpenHelper").get(null);
        if (helper != null) helper.close();
        staticField(DBOpenHelper.class, "dbOpenHelper").set(null, null);
        staticField(DaoHelper.class, "daoMaster").set(null, null);
        staticField(AgentApplication.class, "applicationContext").set(null, null);
    }

    /** Runs work off the main thread, where the app allows database access; for at most 60 s. */
    protected <T> T inBackground(Callable<T> work) throws Exception {
        return background.submit(work).get(60, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds; its clock keeps pace. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A new session of the app's database; to be called off the main thread. */
    static DaoSession session() {
        return DaoHelper.getDaoMaster(RuntimeEnvironment.getApplication()).newSession();
    }

    protected DaoSession daoSession() throws Exception {
        return inBackground(AppTestSupport::session);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
