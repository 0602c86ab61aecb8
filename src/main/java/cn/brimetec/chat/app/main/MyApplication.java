package cn.brimetec.chat.app.main;

import android.app.Application;

import cn.brimetec.chat.app.main.skill.PersonalSkillSuite;
import cn.wildfirechat.remote.Dao.DocPriceDB;
import cn.wildfirechat.remote.Dao.KnowledgeDB;

/** The app's start: sets going the parts that nothing else starts. */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DocPriceDB.install();
        KnowledgeDB.install();
        PersonalSkillSuite.init(this);
    }
}
