/*
 * Turns each received broadcast into one browsing record in TimeCapsuleDB, read from a
 * MemorableMoment in the intent extra; any other payload is ignored.
 */
package cn.brimetec.chat.app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.wildfirechat.remote.Dao.TimeCapsuleDB;
import cn.wildfirechat.remote.Service.MemorableMoment;

/** 接收 MyBroadcastUtil 发来的记录，不论 action，均记为浏览足迹（watchrecord.db）。 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object data = intent.getSerializableExtra("AccessFilePerimissonRequest");
        // A missing extra gives null, which fails the instanceof test, so the broadcast is dropped
        // without a write.
        if (!(data instanceof MemorableMoment)) return;
        MemorableMoment m = (MemorableMoment) data;
        new TimeCapsuleDB(context).addMemorableMoment(m.getWebLink(), m.getSnapshotUrl(), m.getCaption(),
                m.getTimestamp(), m.getBrand(), m.getShop());
    }
}
