package cn.brimetec.chat.app.main;

import android.app.Application;

import cn.brimetec.chat.app.main.db.EqTokenMigrator;
import cn.brimetec.chat.app.main.db.SearchIndexBackfiller;
import cn.brimetec.chat.app.main.db.WalletDataMigrator;
import cn.wildfirechat.remote.Dao.DocPriceDB;

import com.belsatra.filedialog.AndroidFunction;

/** The app's start: sets going the parts that nothing else starts. */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DocPriceDB.install();
        AndroidFunction.migrateWalletDirNames();
        WalletDataMigrator.startIfNeeded(this);
        SearchIndexBackfiller.startIfNeeded(this);
        EqTokenMigrator.startIfNeeded(this);
    }
}
