package com.garrilor.nfcreadandwritedemo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartRateRepositoryTest {
    private static final long T = 1_700_000_000_000L;
    private HeartRateRepository repo;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The database folder outlives a test in this JVM; the seed does not.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(HeartRateDbHelper.prepareDbPath(ctx)));
        repo = new HeartRateRepository(ctx);
    }

    @Test
    public void insertsEachKindAndReadsItBackDecrypted() {
        assertTrue(repo.insertHeartRate("M1", 72, T) > 0);
        assertTrue(repo.insertStep("M1", 5000, 200, 3500, T) > 0);
        assertTrue(repo.insertSleep("M1", 480, 120, 240, 60, 60, T) > 0);
        assertTrue(repo.insertBloodOxygen("M1", 97, T) > 0);
        assertTrue(repo.insertBloodPressure("M1", 121, 79, T) > 0);
        assertTrue(repo.insertStress("M1", 33, T) > 0);
        assertTrue(repo.insertHrv("M1", 45, T) > 0);
        assertTrue(repo.insertTemperature("M1", 36.6f, T) > 0);

        HeartRateRepository.HrRecord hr = repo.queryHeartRates(0).get(0);
        assertEquals("M1", hr.mac);
        assertEquals(72, hr.heartRate);
        assertEquals(T, hr.measuredAt);
        HeartRateRepository.StepRecord st = repo.querySteps(0).get(0);
        assertEquals(5000, st.steps);
        assertEquals(200, st.calories);
        assertEquals(3500, st.distance);
        HeartRateRepository.SleepRecord sl = repo.querySleeps(0).get(0);
        assertEquals(480, sl.totalTime);
        assertEquals(60, sl.remTime);
        assertEquals(97, repo.queryBloodOxygens(0).get(0).spo2);
        assertEquals(121, repo.queryBloodPressures(0).get(0).sbp);
        assertEquals(79, repo.queryBloodPressures(0).get(0).dbp);
        assertEquals(33, repo.queryStresses(0).get(0).stress);
        assertEquals(45, repo.queryHrvs(0).get(0).hrv);
        assertEquals(36.6f, repo.queryTemperatures(0).get(0).temperature, 1e-4);
        assertEquals("M1", repo.queryTemperatures(0).get(0).mac);
    }

    @Test
    public void dedupRangeChartsAndSync() throws Exception {
        long id = repo.insertHeartRateIfNotExists("M1", 70, T);
        assertEquals(id, repo.insertHeartRateIfNotExists("M1", 99, T));
        assertTrue(repo.insertHeartRateIfNotExists("M1", 80, T + 30_000L) != id);
        repo.insertHeartRate("M1", 60, T + 120_000L);
        assertEquals(3, repo.countHeartRate());
        repo.insertBloodOxygenIfNotExists("M1", 96, T);
        repo.insertBloodOxygenIfNotExists("M1", 96, T);
        assertEquals(1, repo.countBloodOxygen());

        assertEquals(2, repo.queryHeartRatesBetween(T, T + 60_000L, 0).size());
        JSONArray buckets = repo.toHrChartJson("day", T, T + 60_000L).getJSONArray("buckets");
        assertEquals(1, buckets.length());
        JSONObject b = buckets.getJSONObject(0);
        assertEquals(70, b.getInt("min"));
        assertEquals(80, b.getInt("max"));
        assertEquals(2, b.getInt("count"));
        JSONArray bo = repo.toBoChartJson(T, T + 60_000L).getJSONArray("buckets");
        assertEquals(96, bo.getJSONObject(0).getInt("avg"));

        List<HeartRateRepository.HrRecord> unsynced = repo.queryUnsynced(0);
        assertEquals(3, unsynced.size());
        List<Long> ids = new ArrayList<>();
        ids.add(unsynced.get(0).id);
        ids.add(unsynced.get(1).id);
        repo.markSynced(ids);
        assertEquals(1, repo.countUnsynced());
        assertEquals(T + 120_000L, repo.queryUnsynced(0).get(0).measuredAt);
    }
}
