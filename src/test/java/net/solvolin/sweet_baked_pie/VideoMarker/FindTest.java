/*
 * Tests ActivityFind under Robolectric. Launched normally, it opens the document picker for
 * videos, or for every type when cfgCheckExt is off. It hands a picked URI to ActivityMain as a
 * VIEW intent and finishes, and it finishes quietly when the pick is cancelled. For
 * CREATE_SHORTCUT it answers at once with a shortcut whose intent brings ActivityFind back to the
 * picker.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

    private static ActivityFind start(Intent it) {
        // The class name is set so the intent targets ActivityFind explicitly, whatever action it
        // carries.
        it.setClassName(RuntimeEnvironment.getApplication(), ActivityFind.class.getName());
        return Robolectric.buildActivity(ActivityFind.class, it).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    // J23 from its launcher entry: picker for videos; the picked URI plays through ActivityMain
    @Test
    public void launcherPicksVideoAndMainPlaysIt() {
        ActivityFind find = start(launcher());
        ShadowActivity sa = shadowOf(find);
        // The picker is already started for a result by the end of setup.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("video/*", pick.getType());

        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/video%3A12");
        // The picked URI comes back as the result's data.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent view = sa.getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), view.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        // ActivityFind finishes once it has handed the URI on.
        assertTrue(find.isFinishing());

        // Feeding that VIEW intent to ActivityMain shows the URI goes straight on to ActivityPlay.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, view).setup().get();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlay.class.getName(), play.getComponent().getClassName());
    }

    // every file type with cfgCheckExt off; a cancelled pick just finishes
    @Test
    public void allFilesWithoutExtensionCheckAndCancelFinishes() {
        // commit writes synchronously, so the setting is in place before ActivityFind reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("cfgCheckExt", false).commit();
        ActivityFind find = start(launcher());
        Intent pick = shadowOf(find).getNextStartedActivity();
        assertEquals("*/*", pick.getType());
        shadowOf(find).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // After a cancel nothing further is started.
        assertNull(shadowOf(find).getNextStartedActivity());
        assertTrue(find.isFinishing());
    }

    // J23 for CREATE_SHORTCUT: the "find" shortcut, whose intent reopens the picker
    @Test
    public void createShortcutReturnsFindShortcut() {
        // For CREATE_SHORTCUT no picker is started; the shortcut is returned as the result and the
        // activity finishes.
        ActivityFind find = start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        assertTrue(find.isFinishing());
        assertNull(shadowOf(find).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        Intent res = shadowOf(find).getResultIntent();
        assertEquals(find.getString(R.string.shortcut_find), res.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = res.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(find.getResources().getResourceName(R.drawable.icon_loupe), icon.resourceName);

        // The target intent carries isShortcut set to true and names ActivityFind.
        Intent target = res.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertTrue(target.getBooleanExtra("isShortcut", false));
        assertEquals(ActivityFind.class.getName(), target.getComponent().getClassName());
        // Opening the target in a fresh ActivityFind must start the picker again.
        ActivityFind again = Robolectric.buildActivity(ActivityFind.class, target).setup().get();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(again).getNextStartedActivity().getAction());
    }
}
