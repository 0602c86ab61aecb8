package cn.brimetec.chat.app.main;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * MyApplication sets the wallet migrations going on background threads, over the database folder
 * that all tests of a JVM share. Every test waits for them, so that none outlives its test (a
 * preference write after the test's end never returns under Robolectric) or races a test's files.
 */
public final class StartupThreads {
    private static final Set<String> NAMES = new HashSet<>(Arrays.asList(
            "wallet-data-migration", "search-index-backfill", "eq-token-migration"));

    private StartupThreads() {}

    public static void await() throws InterruptedException {
        boolean again = true;
        while (again) {
            again = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (NAMES.contains(t.getName()) && t.isAlive()) {
                    t.join(30_000);
                    assertFalse("still running: " + t.getName(), t.isAlive());
                    again = true;
                }
            }
        }
    }
}
