/*
 * Calls the process-wide setup steps in a fixed order each time the process starts: two database
 * installs, the skill suite init, a wallet folder rename, then three migration starters.
 */
package cn.brimetec.chat.app.main;

import android.app.Application;

import cn.brimetec.chat.app.main.db.EqTokenMigrator;
import cn.brimetec.chat.app.main.db.SearchIndexBackfiller;
import cn.brimetec.chat.app.main.db.WalletDataMigrator;
import cn.brimetec.chat.app.main.skill.PersonalSkillSuite;
import cn.wildfirechat.remote.Dao.DocPriceDB;
import cn.wildfirechat.remote.Dao.KnowledgeDB;

import com.belsatra.filedialog.AndroidFunction;

/** The app's start: sets going the parts that nothing else starts. */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DocPriceDB.install();
        KnowledgeDB.install();
        PersonalSkillSuite.init(this);
        AndroidFunction.migrateWalletDirNames();
        WalletDataMigrator.startIfNeeded(this);
        SearchIndexBackfiller.startIfNeeded(this);
        // Returns early until WalletDataMigrator reports completion, so while that migration is
        // still running, the token backfill waits for a later launch.
        EqTokenMigrator.startIfNeeded(this);
    }
}
