package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void launcherStartShowsFolderListAndAd() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, launch).setup();
        ShadowLooper.idleMainLooper();
        ActivityMain main = c.get();
        TextView dir = main.findViewById(R.id.textViewDir);
        assertEquals(MyFile.getDefaultDir(), dir.getText().toString());
        assertNotNull(main.findViewById(R.id.adView));
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        ListView files = main.findViewById(R.id.listViewFile);
        assertNotNull(files.getAdapter());
    }
}
