package com.garrilor.nfcreadandwritedemo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.garrilor.nfcreadandwritedemo.db.HeartRateDbHelper;
import com.garrilor.nfcreadandwritedemo.db.HeartRateRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExportUtilTest {
    private static final long OLD = 1_700_000_000_000L;
    private Application app;
    private HeartRateRepository repo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The database folder outlives a test in this JVM.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(HeartRateDbHelper.prepareDbPath(app)));
        repo = new HeartRateRepository(app);
        // FileProvider keeps each authority's roots in a static map; every test has its own cache folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The CSV behind the chooser just started, after checking its uri and BOM; lines without the trailing newline. */
    private String[] sharedCsvLines() throws Exception {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("cn.brimetec.chat.app.main.fileprovider", uri.getAuthority());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        byte[] bytes = out.toByteArray();
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(bytes, 3));
        return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).split("\n");
    }

    @Test
    public void heartRateExportIsSharedThroughTheFileProvider() throws Exception {
        repo.insertHeartRate("AA:BB", 72, OLD);
        repo.insertHeartRate("AA:BB", 80, OLD + 60_000L);
        repo.insertStep("AA:BB", 5000, 200, 3500, OLD);

        assertTrue(ExportUtil.exportAndShare(app, "heart_rate", "all"));
        String[] lines = sharedCsvLines();
        assertEquals("id,mac,heart_rate,measured_at", lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[1].startsWith("2,AA:BB,80,"));
        assertTrue(lines[2].startsWith("1,AA:BB,72,"));
    }

    @Test
    public void allMergesMetricsAndDayKeepsToday() throws Exception {
        long now = System.currentTimeMillis();
        repo.insertHeartRate("M1", 70, OLD);
        repo.insertHeartRate("M1", 75, now);
        repo.insertStep("M1", 1200, 50, 900, now);
        repo.insertStep("M1", 800, 30, 600, OLD);

        assertTrue(ExportUtil.exportAndShare(app, "all", "all"));
        String[] all = sharedCsvLines();
        assertEquals("metric,id,mac,value,extra,measured_at", all[0]);
        assertEquals(5, all.length);
        assertTrue(all[1].startsWith("heart_rate,2,M1,75,,"));
        assertTrue(all[2].startsWith("heart_rate,1,M1,70,,"));
        assertTrue(all[3].startsWith("steps,1,M1,1200,cal=50;dist=900,"));
        assertTrue(all[4].startsWith("steps,2,M1,800,cal=30;dist=600,"));

        assertTrue(ExportUtil.exportAndShare(app, "all", "day"));
        String[] day = sharedCsvLines();
        assertEquals(3, day.length);
        assertTrue(day[1].startsWith("heart_rate,2,M1,75,,"));
        assertTrue(day[2].startsWith("steps,1,M1,1200,"));
    }

    @Test
    public void nothingStoredReturnsFalseAndStartsNothing() {
        assertFalse(ExportUtil.exportAndShare(app, "heart_rate", "all"));
        assertFalse(ExportUtil.exportAndShare(app, "all", "day"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
