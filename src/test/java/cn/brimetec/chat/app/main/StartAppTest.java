/*
 * Boots the application from its manifest under Robolectric, checks its Application class and
 * package, and waits for the startup threads. It then resolves the launcher intent, asserts that
 * it names FileManager, builds that activity through setup and prints the path it shows and every
 * list entry.
 */
package cn.brimetec.chat.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatra.filedialog.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in its host: `mvn -B test -Dtest=StartAppTest` (README). */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void startsFromTheManifestAndShowsTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals("cn.brimetec.chat.app.main", app.getPackageName());
        System.out.println("started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        // Waiting here keeps the startup threads from outliving the test or racing the activity's
        // file access.
        StartupThreads.await();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FileManager.class.getName(), launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its views are laid out
        // before they are read.
        FileManager fm = Robolectric.buildActivity(FileManager.class, launch).setup().get();
        ListView list = fm.findViewById(R.id.files);
        System.out.println("FileManager shows " + ((TextView) fm.findViewById(R.id.path)).getText()
                + " (" + list.getCount() + " entries)");
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));
    }
}
