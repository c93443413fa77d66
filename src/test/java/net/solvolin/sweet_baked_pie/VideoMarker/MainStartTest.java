/*
 * Robolectric tests that starting ActivityMain from the launcher intent shows the default folder,
 * an AdView and a file list with an adapter. They also check that onCreate refuses to start once
 * the package's requested permissions or signatures are changed through the shadow package
 * manager. The helpers build the launcher intent, reach the package's mutable PackageInfo, and
 * check that the thrown exception's top frame is ActivityMain.onCreate.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Returns the PackageInfo object that Robolectric keeps for this package, so fields changed on
     * it are what the package manager reports when the activity is built afterwards.
     */
    private static PackageInfo ownPackage() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
    }

    private static void assertStartRefused() {
        try {
            Robolectric.buildActivity(ActivityMain.class, launcher()).setup();
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow a start that went through.
            fail("start went on");
        } catch (RuntimeException expected) {
            // onCreate's own refusal, not a failure further in
            StackTraceElement top = expected.getStackTrace()[0];
            assertEquals(ActivityMain.class.getName() + ".onCreate", top.getClassName() + "." + top.getMethodName());
        }
    }

    @Test
    public void launcherStartShowsFolderListAndAd() {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, launcher()).setup();
        // Runs the tasks posted to the main looper during setup before the views are checked.
        ShadowLooper.idleMainLooper();
        ActivityMain main = c.get();
        TextView dir = main.findViewById(R.id.textViewDir);
        assertEquals(MyFile.getDefaultDir(), dir.getText().toString());
        assertNotNull(main.findViewById(R.id.adView));
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        ListView files = main.findViewById(R.id.listViewFile);
        assertNotNull(files.getAdapter());
    }

    @Test
    public void startChecksRefuse() {
        PackageInfo info = ownPackage();
        String[] requested = info.requestedPermissions;
        // The original array is kept so that it can be put back; with INTERNET alone as the
        // requested list, onCreate must throw.
        info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
        assertStartRefused();

        // The permissions are restored first, so the second refusal can only come from the foreign
        // signature.
        info.requestedPermissions = requested;
        info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
        assertStartRefused();
    }
}
