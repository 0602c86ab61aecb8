package cn.brimetec.chat.app.main;

import android.app.Application;

/** The app's start: sets going the parts that nothing else starts. */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
