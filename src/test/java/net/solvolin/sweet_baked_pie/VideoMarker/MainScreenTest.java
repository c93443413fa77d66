/*
 * Drives ActivityMain end to end under Robolectric over a small folder tree that is made under
 * external storage before each test. The tests cover browsing and remembering folders, the second
 * folder slot, the extension filter, thumbnails, picking a file and its scenes, the history list,
 * and launches by VIEW intents and shortcuts. Settings are written straight into preferences, and
 * the activity then goes through pause, stop, result and resume as if returning from MyConfig.
 * What ActivityMain would play is read from the intent it starts for ActivityPlay and turned into
 * one line of text.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs J2-J9, driven from ActivityMain as the launcher or another app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = MainScreenTest.FrameworkDialogs.class)
public class MainScreenTest {

    /** Robolectric's showDialog prepares a dialog before its onCreate and only once: run Activity's own. */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, realActivity).showDialog(id, args); }

        @Implementation
        protected void removeDialog(int id) { reflector(Real.class, realActivity).removeDialog(id); }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private File top;
    private ActivityController<ActivityMain> ctl;
    private ActivityMain m;

    @Before
    public void makeFolders() throws IOException {
        top = new File(Environment.getExternalStorageDirectory(), "vm");
        // Names ending in a slash become folders, and the rest become empty files whose parent
        // folders are made first. "a dir" holds in.mp4, "b dir" stays empty, and notes.txt is the
        // one name the default filter hides.
        for (String n : new String[] {"b dir/", "a dir/in.mp4", "z.mp4", "c.mkv", "d.flv", "notes.txt"}) {
            File f = new File(top, n);
            if (n.endsWith("/")) f.mkdirs();
            else { f.getParentFile().mkdirs(); f.createNewFile(); }
        }
    }

    private String dir(String sub) { return top.getPath() + "/" + sub; }

    /**
     * Builds the file URI ActivityMain uses. Uri.encode keeps : and / and escapes the rest, so "a
     * dir" becomes a%20dir.
     */
    private String uri(String name) { return "file://" + Uri.encode(dir(name), ":/"); }

    private void cfg(String key, Object value) {
        PlayScreenTest.pref(key, value);
    }

    private ActivityMain launch(String dir0) {
        // The folder is stored in the "dir" preferences under currentDir before launch; null keeps
        // whatever is already stored.
        if (dir0 != null) ctx.getSharedPreferences("dir", 0).edit().putString("currentDir", dir0).commit();
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private ActivityMain start(Intent it) {
        // The controller is kept for the later lifecycle steps: pause, stop, restart, resume and
        // destroy.
        ctl = Robolectric.buildActivity(ActivityMain.class, it).setup();
        m = ctl.get();
        idle();
        return m;
    }

    private static void idle() { ShadowLooper.idleMainLooper(); }

    /** Leaves for another screen and comes back with its result, as the framework orders it. */
    private void comeBack(Intent started, int result, Intent data) {
        // The activity is stopped first, and restart and resume run only after the result, as when
        // a real screen closes.
        ctl.pause().stop();
        shadowOf(m).receiveResult(started, result, data);
        ctl.restart().resume();
        idle();
    }

    /** Returns from the settings screen after it wrote the given key. */
    private void settings(String key, Object value) {
        // The settings screen is not built. The test writes the key itself and returns RESULT_OK,
        // which is enough for ActivityMain to reload.
        m.onOptionsItemSelected(menu().findItem(R.id.menu_settings));
        Intent started = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(MyConfig.class.getName(), started.getComponent().getClassName());
        cfg(key, value);
        comeBack(started, Activity.RESULT_OK, null);
    }

    private Menu menu() {
        // A PopupMenu supplies a working Menu to inflate into, and onPrepareOptionsMenu runs so
        // item visibility matches the current state.
        Menu menu = new PopupMenu(m, m.findViewById(R.id.listViewFile)).getMenu();
        m.onCreateOptionsMenu(menu);
        m.onPrepareOptionsMenu(menu);
        return menu;
    }

    private ListView list(int id) { return m.findViewById(id); }

    /** Texts of the rows a list shows (non-breaking spaces read as spaces). */
    private String rows(int listId, int textId) {
        idle();
        ListView lv = list(listId);
        List<String> out = new ArrayList<>();
        // Only rows that exist as child views are read, so every row must fit on screen, which the
        // tall screen in the @Config qualifiers allows.
        for (int i = 0; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(textId)).getText().toString().replace('\u00a0', ' '));
        }
        return out.toString();
    }

    private String files() { return rows(R.id.listViewFile, R.id.textViewList); }

    private String label() { return ((TextView) m.findViewById(R.id.textViewDir)).getText().toString(); }

    private void tap(int listId, int pos) {
        // performItemClick returns false when no listener handled the click, which fails the test.
        assertTrue(shadowOf(list(listId)).performItemClick(pos));
        idle();
    }

    private void longTap(int listId, int pos) {
        ListView lv = list(listId);
        // The long-click listener is called directly, with the row view and the position also
        // passed as the id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
        idle();
    }

    private void press(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Buttons are found by the text of their content description, and the first match is
        // clicked.
        m.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    /** The session ActivityMain hands to ActivityPlay, as text. */
    private String played() {
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(ActivityPlay.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(ActivityMain.REQ_CODE_PLY, r.requestCode);
        // The default of true means an intent without isShortcut also reads as a shortcut, so
        // plain results here require ActivityMain to put false explicitly.
        return text((MyDb.Session) r.intent.getSerializableExtra("session"))
            + (r.intent.getBooleanExtra("isShortcut", true) ? " shortcut" : "");
    }

    private static String text(MyDb.Session s) {
        // Values of -1 are printed as they are, so two unset ones show as "-1--1".
        return s.vid + " ab=" + s.ab + " " + s.a + "-" + s.b + " " + s.c1 + "," + s.c2 + "," + s.c3 + " @" + s.current;
    }

    private static MyDb.Session session(String uri, boolean ab, int a, int b, int c1, int c2, int c3, int cur) {
        MyDb.Session s = new MyDb.Session();
        s.vid = new Vid(uri);
        s.ab = ab; s.a = a; s.b = b; s.c1 = c1; s.c2 = c2; s.c3 = c3; s.current = cur;
        return s;
    }

    private void store(MyDb.Session s) {
        // Each helper opens and closes its own MyDb, so the rows go through the database before
        // the activity reads them.
        MyDb db = new MyDb(ctx);
        db.replaceSession(s);
        db.closeDb();
    }

    private int stored() {
        ArrayList<MyDb.Session> all = new ArrayList<>();
        MyDb db = new MyDb(ctx);
        db.getAllSessions(all);
        db.closeDb();
        return all.size();
    }

    private void scene(String uri, int a, int b) {
        MyDb.Scene sc = new MyDb.Scene();
        sc.vid = new Vid(uri); sc.a = a; sc.b = b;
        MyDb db = new MyDb(ctx);
        db.insertScene(sc);
        db.closeDb();
    }

    /**
     * In these tests child 0 comes with a picked file and its marks, and child 1 with the history
     * list.
     */
    private int shown() { return ((ViewFlipper) m.findViewById(R.id.viewFlipper)).getDisplayedChild(); }

    @Test
    public void j2_browseFolders() {
        // a missing folder shows the home panel with its note and the permission button
        File later = new File(Environment.getExternalStorageDirectory(), "later");
        launch(later.getPath());
        // The label shows the stored path with a slash added, even though the folder does not
        // exist yet.
        assertEquals(later.getPath() + "/", label());
        assertEquals(View.VISIBLE, m.findViewById(R.id.linearLayoutHome).getVisibility());
        assertEquals(View.GONE, list(R.id.listViewFile).getVisibility());
        assertEquals(m.getString(R.string.label_na_dir), ((TextView) m.findViewById(R.id.textViewNote)).getText().toString());
        // The permission button is found by its content description, the menu_permission text.
        press(m.getString(R.string.menu_permission));
        Intent perm = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(MyPerm.class.getName(), perm.getComponent().getClassName());
        // The folder is created while MyPerm is up, so on return ActivityMain finds it and shows
        // the list.
        later.mkdirs();
        comeBack(perm, Activity.RESULT_OK, null);
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutHome).getVisibility());
        assertEquals(View.VISIBLE, list(R.id.listViewFile).getVisibility());
        // Home goes to MyFile's default folder.
        press("Home");
        assertEquals(MyFile.getDefaultDir(), label());
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutHome).getVisibility());

        // open folder: Movies, Download, Podcasts and the storage volumes
        shadowOf(m.getSystemService(StorageManager.class)).addStorageVolume(
            new StorageVolumeBuilder("card", top, "Card", Process.myUserHandle(), "mounted").build());
        // A mounted volume rooted at the test tree adds a fourth entry after the three fixed
        // folders.
        Menu menu = menu();
        m.onOptionsItemSelected(menu.findItem(R.id.menu_open_folder));
        SubMenu sub = menu.findItem(R.id.menu_open_folder).getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sub.size(); i++) titles.add(sub.getItem(i).getTitle().toString());
        assertEquals("[Movies, Download, Podcasts, Card]", titles.toString());
        // Item 3 is that volume, so the list opens on the test tree.
        m.onOptionsItemSelected(sub.getItem(3));
        idle();

        // folders, then files, by name, under the up entry
        assertEquals(dir(""), label());
        // notes.txt is left out by the default extension check.
        assertEquals("[, a dir, b dir, c.mkv, d.flv, z.mp4]", files());
        // Row 1 is "a dir"; row 0, the up entry, goes back out.
        tap(R.id.listViewFile, 1);
        assertEquals(dir("a dir/"), label());
        assertEquals("[, in.mp4]", files());
        tap(R.id.listViewFile, 0);
        assertEquals(dir(""), label());
        // Row 2 is "b dir", and the Up button also returns to its parent.
        tap(R.id.listViewFile, 2);
        press("Up");
        assertEquals(dir(""), label());

        // the folder is remembered across a restart
        tap(R.id.listViewFile, 2);
        // The activity is destroyed, and launch(null) keeps the stored folder, so the new instance
        // must find "b dir" on its own.
        ctl.pause().stop().destroy();
        launch(null);
        assertEquals(dir("b dir/"), label());
        // An empty folder lists no rows at all, not even the up entry.
        assertEquals("[]", files());
    }

    @Test
    public void j3_twoFolderSlots() {
        // cfg2ndFiler turns on a second slot, whose folder is stored under currentDir1.
        cfg("cfg2ndFiler", true);
        ctx.getSharedPreferences("dir", 0).edit().putString("currentDir1", dir("a dir/")).commit();
        launch(dir(""));
        RadioButton r0 = m.findViewById(R.id.radioDir0), r1 = m.findViewById(R.id.radioDir1);
        int act = m.getColor(R.color.dir_act), sby = m.getColor(R.color.dir_sby);
        // With two slots the single folder label is hidden, and each radio button shows its own
        // folder.
        assertEquals(View.GONE, m.findViewById(R.id.textViewDir).getVisibility());
        assertEquals(dir(""), r0.getText().toString());
        assertEquals(dir("a dir/"), r1.getText().toString());
        assertTrue(r0.isChecked());
        // The checked slot uses the dir_act color and the other uses dir_sby.
        assertEquals(act, r0.getCurrentTextColor());
        assertEquals(sby, r1.getCurrentTextColor());
        assertEquals("[, a dir, b dir, c.mkv, d.flv, z.mp4]", files());

        // Switching slots lists the other folder and swaps the colors.
        r1.performClick();
        idle();
        assertEquals("[, in.mp4]", files());
        assertEquals(sby, r0.getCurrentTextColor());
        assertEquals(act, r1.getCurrentTextColor());
        tap(R.id.listViewFile, 0);
        // Going up changes only the active slot's folder.
        assertEquals(dir(""), r1.getText().toString());

        ctl.pause().stop().destroy();
        // Slot 0's folder is changed while the activity is gone, yet the choice of slot 1 survives
        // the restart.
        ctx.getSharedPreferences("dir", 0).edit().putString("currentDir", dir("b dir/")).commit();
        launch(null);
        r0 = m.findViewById(R.id.radioDir0);
        r1 = m.findViewById(R.id.radioDir1);
        assertTrue(r1.isChecked());
        assertEquals(dir("b dir/"), r0.getText().toString());
        // Slot 1 still shows the top folder it was moved to.
        assertEquals("[, a dir, b dir, c.mkv, d.flv, z.mp4]", files());
        r0.performClick();
        idle();
        // Slot 0 now holds the empty "b dir".
        assertEquals("[]", files());
    }

    @Test
    public void j4_extensionFilter() {
        launch(dir(""));
        assertEquals("[, a dir, b dir, c.mkv, d.flv, z.mp4]", files());
        // The added list replaces its default. After the exclusion c.mkv is hidden, notes.txt
        // appears and d.flv stays.
        settings("cfgAddedExt", "txt");
        settings("cfgExcluExt", "mp4 mkv");
        assertEquals("[, a dir, b dir, d.flv, notes.txt]", files());
        // With the check off every file is listed, the excluded ones included.
        settings("cfgCheckExt", false);
        assertEquals("[, a dir, b dir, c.mkv, d.flv, notes.txt, z.mp4]", files());
    }

    private static boolean hasThumb(View row) {
        // A row counts as having a thumbnail once the first child of its frame carries a Bitmap
        // tag.
        return ((FrameLayout) row.findViewById(R.id.frameLayoutList)).getChildAt(0).getTag() instanceof Bitmap;
    }

    private void waitThumb(int listId, int pos) throws InterruptedException {
        // Polls up to 500 times, about 5 s, idling the main looper each round so results posted
        // from other threads reach the views.
        for (int i = 0; i < 500 && !hasThumb(list(listId).getChildAt(pos)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(hasThumb(list(listId).getChildAt(pos)));
    }

    @Test
    public void j5_thumbnails() throws InterruptedException {
        cfg("cfgThumbFil", "3");
        cfg("cfgThumbSce", "-3");
        store(session(uri("z.mp4"), false, -1, -1, -1, -1, -1, 5000));
        scene(uri("z.mp4"), 2000, 4000);
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // Frames for z.mp4 are registered at 3, 5 and 2 s, with times given in microseconds.
        ShadowMediaMetadataRetriever.addFrame(ctx, Uri.parse(uri("z.mp4")), 3000000L, frame);
        ShadowMediaMetadataRetriever.addFrame(ctx, Uri.parse(uri("z.mp4")), 5000000L, frame);
        ShadowMediaMetadataRetriever.addFrame(ctx, Uri.parse(uri("z.mp4")), 2000000L, frame);
        launch(dir(""));
        waitThumb(R.id.listViewFile, 5);                         // file row: frame at 3 s
        assertTrue(!hasThumb(list(R.id.listViewFile).getChildAt(4)));  // d.flv has no frame
        waitThumb(R.id.listViewHist, 0);                         // history row: its position
        // Picking z.mp4 fills the marks list with its one scene.
        tap(R.id.listViewFile, 5);
        waitThumb(R.id.listViewMark, 0);                         // mark row: its A
    }

    @Test
    public void j6_pickFile() {
        scene(uri("z.mp4"), 1000, 4500);
        launch(dir(""));
        Button start = m.findViewById(R.id.buttonStart);
        // The start button is empty before any file is picked.
        assertEquals("", start.getText().toString());
        tap(R.id.listViewFile, 5);
        // A tap picks the file, which shows child 0, the name on the start button and its scene.
        assertEquals(0, shown());
        assertEquals("z.mp4", start.getText().toString());
        // 1000 ms shows as 0:01, 4500 ms as 0:04, and their 3500 ms difference as 0:03, so seconds
        // are cut, not rounded.
        assertEquals("[  0:01 -   0:04 =   0:03]", rows(R.id.listViewMark, R.id.textViewMark));
        start.performClick();
        // Start plays from 0 with every other value at -1.
        assertEquals(uri("z.mp4") + " ab=false -1--1 -1,-1,-1 @0", played());
        // A long tap on a file row (row 3 is c.mkv) plays it at once.
        longTap(R.id.listViewFile, 3);
        assertEquals(uri("c.mkv") + " ab=false -1--1 -1,-1,-1 @0", played());
    }

    @Test
    public void j7_history() throws InterruptedException {
        store(session(uri("c.mkv"), false, -1, -1, -1, -1, -1, 700));
        Thread.sleep(1100);                                      // timestamps count seconds
        launch(dir(""));
        // A stored session makes the launch show the history list.
        assertEquals(1, shown());
        assertEquals("[c.mkv]", rows(R.id.listViewHist, R.id.textViewList));
        tap(R.id.listViewFile, 5);
        ((Button) m.findViewById(R.id.buttonStart)).performClick();
        Intent started = shadowOf(m).getNextStartedActivityForResult().intent;
        MyDb.Session back = session(uri("z.mp4"), true, 1000, 3000, 1500, -1, 2500, 2000);
        // ActivityPlay returns its session, and z.mp4 now heads the history above c.mkv.
        comeBack(started, Activity.RESULT_OK, new Intent().putExtra("session", back).putExtra("isShortcut", false));

        // Back from playing a picked file, child 0 is shown; the menu offers history and hides the
        // marks item.
        assertEquals(0, shown());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_view_hist).isVisible());
        assertTrue(!menu.findItem(R.id.menu_view_mark).isVisible());
        m.onOptionsItemSelected(menu.findItem(R.id.menu_view_hist));
        assertEquals(1, shown());
        assertEquals("[z.mp4, c.mkv]", rows(R.id.listViewHist, R.id.textViewList));
        tap(R.id.listViewHist, 0);
        // Tapping a history row plays the stored session exactly as it came back.
        assertEquals(text(back), played());

        longTap(R.id.listViewHist, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("c.mkv", ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        // Item 0 of the long-tap dialog removes the entry from history.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals("[z.mp4]", rows(R.id.listViewHist, R.id.textViewList));
        settings("cfgFullpath", true);
        m.onOptionsItemSelected(menu().findItem(R.id.menu_view_hist));
        longTap(R.id.listViewHist, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With cfgFullpath on, the title carries a seven-character prefix before the full path,
        // and substring(7) drops it.
        assertEquals(dir("z.mp4"), ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString().substring(7));
        // Item 1 picks the file as a tap in the folder list would.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(0, shown());
        assertEquals("z.mp4", ((Button) m.findViewById(R.id.buttonStart)).getText().toString());

        // with cfgRecently off, history is neither shown nor written
        settings("cfgRecently", false);
        menu = menu();
        assertTrue(!menu.findItem(R.id.menu_view_hist).isVisible() && !menu.findItem(R.id.menu_view_mark).isVisible());
        // A session returned with cfgRecently off is not written, so the count stays at 1, z.mp4
        // only.
        comeBack(started, Activity.RESULT_OK, new Intent().putExtra("session", session(uri("d.flv"), false, -1, -1, -1, -1, -1, 0)));
        assertEquals(1, stored());
    }

    @Test
    public void j8_marks() {
        scene(uri("z.mp4"), 1000, 4500);
        scene(uri("z.mp4"), 500, 2500);
        scene(uri("b dir/z.mp4"), 7000, 9000);
        launch(dir(""));
        tap(R.id.listViewFile, 5);
        // Scenes are listed in order of a, 500-2500 before 1000-4500; the "b dir" scene is left
        // out while cfgBasename is off.
        assertEquals("[  0:00 -   0:02 =   0:02,   0:01 -   0:04 =   0:03]", rows(R.id.listViewMark, R.id.textViewMark));
        tap(R.id.listViewMark, 1);
        // Playing a scene carries its a and b and starts the current position at a.
        assertEquals(uri("z.mp4") + " ab=true 1000-4500 -1,-1,-1 @1000", played());

        longTap(R.id.listViewMark, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("z.mp4", ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("  0:00 -   0:02 =   0:02",
            ((TextView) dialog.findViewById(R.id.textViewMark)).getText().toString().replace('\u00a0', ' '));
        // Item 0 deletes the scene.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals("[  0:01 -   0:04 =   0:03]", rows(R.id.listViewMark, R.id.textViewMark));

        settings("cfgBasename", true);
        // With cfgBasename on, the scene stored for "b dir/z.mp4" joins the list.
        assertEquals("[  0:01 -   0:04 =   0:03,   0:07 -   0:09 =   0:02]", rows(R.id.listViewMark, R.id.textViewMark));
        tap(R.id.listViewMark, 1);
        // It still plays with the picked file's URI, not the URI stored with the scene.
        assertEquals(uri("z.mp4") + " ab=true 7000-9000 -1,-1,-1 @7000", played());
    }

    @Test
    public void j9_openFromOutside() {
        for (String u : new String[] {uri("z.mp4"), "content://media/external/video/media/7",
                "http://example.com/v.mp4", "https://example.com/v.mp4?t=1&k=a%2Bb"}) {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
            // peek leaves the intent in place for played() to take.
            Intent started = shadowOf(m).peekNextStartedActivityForResult().intent;
            // file, content, http and https URIs all play at once, with the query string kept as
            // given.
            assertEquals(u + " ab=false -1--1 -1,-1,-1 @0", played());
            comeBack(started, Activity.RESULT_CANCELED, null);
            // Cancelling playback of a URI from outside finishes ActivityMain.
            assertTrue(m.isFinishing());
        }

        // a shortcut restores its session; what comes back is stored only with cfgUpdByIco
        for (boolean updByIco : new boolean[] {false, true}) {
            cfg("cfgUpdByIco", updByIco);
            // The shortcut's extras fill the session that is played, and it is marked as a
            // shortcut.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri("z.mp4"))).putExtra("isShortcut", true)
                .putExtra("AB", true).putExtra("positionA", 1000).putExtra("positionB", 2000)
                .putExtra("index1", 1100).putExtra("index2", 1200).putExtra("index3", 1300).putExtra("current", 1500));
            Intent started = shadowOf(m).peekNextStartedActivityForResult().intent;
            assertEquals(uri("z.mp4") + " ab=true 1000-2000 1100,1200,1300 @1500 shortcut", played());
            MyDb.Session back = session(uri("z.mp4"), false, -1, -1, -1, -1, -1, 1800);
            comeBack(started, Activity.RESULT_OK, new Intent().putExtra("session", back).putExtra("isShortcut", true));
            // The count carries over between rounds, so 0 and then 1 means only the round with
            // cfgUpdByIco on stored the returned session.
            assertEquals(updByIco ? 1 : 0, stored());
        }

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://example.com/v.mp4")));
        // An ftp URI shows the cannot-play toast, finishes and starts nothing.
        assertEquals(m.getString(R.string.msg_can_not_play), ShadowToast.getTextOfLatestToast());
        assertTrue(m.isFinishing());
        assertNull(shadowOf(m).getNextStartedActivityForResult());
    }
}
