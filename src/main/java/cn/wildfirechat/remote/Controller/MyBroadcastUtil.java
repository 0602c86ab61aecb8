/*
 * Sends a broadcast with the given action and a MemorableMoment extra, addressed explicitly to a
 * receiver class looked up by name.
 */
package cn.wildfirechat.remote.Controller;

import android.content.Context;
import android.content.Intent;

import cn.wildfirechat.remote.Service.MemorableMoment;

public class MyBroadcastUtil {

    public static void sendBroadcast(Context context, String action, MemorableMoment data) throws ClassNotFoundException {
        Intent intent = new Intent(action);
        // Throws ClassNotFoundException to the caller before anything is sent if that class is
        // absent.
        intent.setClass(context, Class.forName("cn.brimetec.chat.app.main.MyBroadcastReceiver"));
        intent.putExtra("AccessFilePerimissonRequest", data);
        context.sendBroadcast(intent);
    }
}
