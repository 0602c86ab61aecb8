package cn.brimetec.chat.app.main;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * MyApplication sets the wallet migrations going on background threads, over the database folder
 * that all tests of a JVM share. Tests that touch those databases wait for them first.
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
                    t.join();
                    again = true;
                }
            }
        }
    }
}
