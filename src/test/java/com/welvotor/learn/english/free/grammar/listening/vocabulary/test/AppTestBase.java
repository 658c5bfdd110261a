/*
 * Base class for Robolectric tests of the app: a lesson server starts once per test class, tests
 * reach the running App and its DAO session through static helpers, and the database is closed
 * after each test.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import lessonserver.LessonServer;

/** Runs the app in Robolectric against the stub lesson server (stubs/lessonserver). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        LessonServer.start();
    }

    @After
    public void closeDatabase() {
        // Runs after every test, including a failed one.
        session().getDatabase().close();
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    protected static DaoSession session() {
        return app().getDaoSession();
    }

    /** Idles the main looper until the condition holds (Ion answers on it), for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds from the first call, and the condition is always checked at
        // least once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every queued main-thread task, such as network callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Pauses 20 ms between polls so background work can move on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
