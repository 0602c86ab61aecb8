package cn.brimetec.chat.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.wildfirechat.remote.Controller.MyBroadcastUtil;
import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.TimeCapsuleDB;
import cn.wildfirechat.remote.Dao.WalletStoresTest;
import cn.wildfirechat.remote.Service.MemorableMoment;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

    private static MemorableMoment moment(String link, String caption, long ts, String brand, String shop) {
        MemorableMoment m = new MemorableMoment();
        m.setWebLink(link);
        m.setSnapshotUrl(link + "/snap.png");
        m.setCaption(caption);
        m.setTimestamp(ts);
        m.setBrand(brand);
        m.setShop(shop);
        return m;
    }

    @Test
    public void sentMomentsAreStoredAsBrowseFootprints() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StartupThreads.await();
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(DbPaths.file("watchrecord.db")));
        MyBroadcastUtil.sendBroadcast(ctx, "watch", moment("https://v.example/1", "咖啡机开箱", 1000L, "德龙", "京东"));
        MyBroadcastUtil.sendBroadcast(ctx, "any.other.action", moment("https://v.example/2", "跑步鞋对比", 2000L, "Nike", "得物"));
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = new TimeCapsuleDB(ctx).getReadableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT caption, brand, shop, timestamp FROM memorableMoments ORDER BY timestamp DESC", null);
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("跑步鞋对比", GmCrypt.dec(c.getString(0)));
            assertEquals("Nike", GmCrypt.dec(c.getString(1)));
            assertEquals("得物", GmCrypt.dec(c.getString(2)));
            assertEquals(2000L, c.getLong(3));
            assertTrue(c.moveToNext());
            assertEquals("咖啡机开箱", GmCrypt.dec(c.getString(0)));
            c.close();
            assertEquals(Collections.singletonList(1L), WalletStoresTest.searchWatch(db, "咖啡机"));
        } finally {
            db.close();
        }
    }
}
