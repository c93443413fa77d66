/*
 * Tests the play screen's mark popup and adjust dialog, the speed popup, the overflow menu and
 * pinned shortcuts, and provides helpers that PlayKeysTest also uses. play() starts ActivityPlay
 * with a Session extra, gives the video a 60 s duration, and optionally fires onPrepared with an
 * Mp player that records speed, track and looping requests. Pie popups are answered by lifting a
 * finger at the item's point from PlayScreenTest.pieItem, and menus are answered by calling the
 * popup's click listener directly. Preferences must be written before play(), because the activity
 * reads them when it is built.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.List;

/** Play screen J14, J16, J18, J24: position popup and adjust dialog, speed popup, menu, shortcut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMenuTest {
    /**
     * Video URI for every session; a pinned shortcut's intent data must equal it.
     */
    static final String URI = "file:///sdcard/Movies/clip.mp4";

    /** Robolectric's MediaPlayer has no native side: this one keeps what the app asks of it. */
    static class Mp extends MediaPlayer {
        /**
         * Defaults until the app calls in: speed 1, no speed calls, no track selected, and a null
         * track list.
         */
        float speed = 1f;
        int speedCalls = 0;
        int selected = -1;
        TrackInfo[] tracks = null;
        @Override public void setPlaybackParams(PlaybackParams p) { speed = p.getSpeed(); speedCalls++; }
        @Override public TrackInfo[] getTrackInfo() { return tracks; }
        @Override public void selectTrack(int i) { selected = i; }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void prefs(Object... kv) {
        // Takes key and value pairs in turn; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < kv.length; i += 2) PlayScreenTest.pref((String) kv[i], kv[i + 1]);
    }

    static MyDb.Session session(int a, int b, int c1, int current) {
        MyDb.Session s = new MyDb.Session();
        s.vid = new Vid(Uri.parse(URI));
        // Positions are in ms, and -1 means the mark is not set; ab is true only when both A and B
        // are set, so session(-1, 20000, -1, 15000) gives ab false.
        s.a = a; s.b = b; s.c1 = c1; s.ab = a >= 0 && b >= 0; s.current = current;
        return s;
    }

    /** ActivityPlay started with the intent ActivityMain builds; mp != null: the video is prepared (60 s). */
    static ActivityPlay play(MyDb.Session s, MediaPlayer mp) {
        Intent it = new Intent(app(), ActivityPlay.class).putExtra("session", s).putExtra("isShortcut", false);
        ActivityPlay a = Robolectric.buildActivity(ActivityPlay.class, it).setup().get();
        ViewVideo v = a.findViewById(R.id.videoView);
        // The duration is set before onPrepared, so that clamping to the end and the jump to the
        // end both use 60000.
        shadowOf(v).setDuration(60000);
        // A null player leaves the video unprepared, which menuHidesAndChecksItems relies on.
        if (mp != null) shadowOf(v).getOnPreparedListener().onPrepared(mp);
        ShadowLooper.idleMainLooper();
        return a;
    }

    static ViewVideo video(ActivityPlay a) { return a.findViewById(R.id.videoView); }

    /** Lifts the finger from the anchor over item `item` of the pie popup it opened (n items). */
    static void pick(View anchor, float offset, float sweep, int n, int item) {
        // The popup is taken before the touch, so that the check afterwards can show that the pick
        // closed it.
        PopupWindow pw = shadowOf(app()).getLatestPopupWindow();
        float[] p = PlayScreenTest.pieItem(item, offset, sweep, n);
        // The pick happens on ACTION_UP at the item's coordinates, sent to the anchor view that
        // the long press opened the popup from.
        anchor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
        assertFalse(pw.isShowing());
    }

    /** The title's overflow button opens menu_play as a popup. */
    static PopupMenu menu(ActivityPlay a) {
        a.findViewById(R.id.imageViewOF).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(ActivityPlay a, int id) {
        PopupMenu pm = menu(a);
        // The listener is called with the real menu item instead of clicking the shown popup; the
        // looper is then idled so that posted work finishes.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    static String text(ActivityPlay a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void positionPopupClearsAdjustsAndSets() {
        // A at 10 s, B at 20 s, #1 at 30 s, with playback at 15 s.
        ActivityPlay a = play(session(10000, 20000, 30000, 15000), new Mp());
        ViewVideo v = video(a);
        // Items of the mark popup, as used here: 0 clears the mark, 1 opens Adjust and 2 sets the
        // mark at the current position.
        AlertDialog d = adjust(a, R.id.buttonA);            // long press A: Adjust
        assertEquals("A", ((TextView) d.findViewById(R.id.textViewPosName)).getText().toString());
        assertFalse(v.isPlaying());
        assertEquals(10000, v.getCurrentPosition());        // preview at A
        // 10000 + 100 - 1000 = 9100 ms, which is both the preview position and the text shown.
        d.findViewById(R.id.buttonAdjPlus).performClick();  // +0.1 s
        d.findViewById(R.id.buttonAdjMinus).performLongClick(); // -1 s
        assertEquals(9100, v.getCurrentPosition());
        assertEquals(MyUty.msec2str5(9100), ((TextView) d.findViewById(R.id.textViewPosition)).getText().toString());
        // The dialog opens at the bottom of the window, and the pin moves it to the centre.
        assertEquals(Gravity.BOTTOM, d.getWindow().getAttributes().gravity);
        d.findViewById(R.id.imageButtonPin).performClick();
        assertEquals(Gravity.CENTER, d.getWindow().getAttributes().gravity);
        // OK stores the previewed 9100 as A and returns playback to the 15000 ms it had before the
        // preview.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MyUty.msec2str5(9100), text(a, R.id.buttonA));
        assertTrue(v.isPlaying());                          // resumes where it was
        assertEquals(15000, v.getCurrentPosition());

        View c1 = a.findViewById(R.id.buttonC1);            // Clear #1
        c1.performLongClick();
        pick(c1, 34, 112, 3, 0);
        assertEquals("", text(a, R.id.textViewC1));
        View buttonB = a.findViewById(R.id.buttonB);        // Set B here
        // The B pick below stores the video's current position, so the seek decides its value.
        v.seekTo(25000);
        buttonB.performLongClick();
        pick(buttonB, 34, 112, 3, 2);
        assertEquals(MyUty.msec2str5(25000), text(a, R.id.buttonB));
    }

    /** Opens the adjust dialog from the mark's long press (once per activity: Robolectric's
     *  showDialog prepares a dialog only when it makes it). */
    static AlertDialog adjust(ActivityPlay a, int id) {
        View mark = a.findViewById(id);
        mark.performLongClick();
        pick(mark, 34, 112, 3, 1);
        // The adjust dialog is the last dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void adjustPreviewIsClampedAndCancelOrBackKeepsTheMark() {
        // Marks placed near both ends of the 60 s video test the clamping: 300 - 1000 is held at
        // 0, and 59500 + 1000 is held at 60000.
        ActivityPlay a = play(session(300, 59500, -1, 15000), new Mp());
        // A mark that is not set opens no popup, so no popup window exists yet.
        a.findViewById(R.id.buttonC2).performLongClick();       // #2 is not set: no popup
        assertNull(shadowOf(app()).getLatestPopupWindow());
        AlertDialog d = adjust(a, R.id.buttonA);
        d.findViewById(R.id.buttonAdjMinus).performLongClick();
        assertEquals(0, video(a).getCurrentPosition());
        assertEquals(MyUty.msec2str5(0), ((TextView) d.findViewById(R.id.textViewPosition)).getText().toString());
        // Cancel keeps A at 300 and resumes playback at 15000.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MyUty.msec2str5(300), text(a, R.id.buttonA));
        assertTrue(video(a).isPlaying());
        assertEquals(15000, video(a).getCurrentPosition());

        // A fresh activity is needed because the dialog is prepared only once per activity.
        a = play(session(300, 59500, -1, 15000), new Mp());
        d = adjust(a, R.id.buttonB);
        d.findViewById(R.id.buttonAdjPlus).performLongClick();
        assertEquals(60000, video(a).getCurrentPosition());
        // Back behaves like Cancel: B keeps 59500 and playback resumes at 15000.
        d.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(MyUty.msec2str5(59500), text(a, R.id.buttonB));
        assertTrue(video(a).isPlaying());
        assertEquals(15000, video(a).getCurrentPosition());
    }

    @Test
    public void speedPopupSetsSpeedAndMutesSlowSpeeds() {
        Mp mp = new Mp();
        ActivityPlay a = play(session(-1, -1, -1, 0), mp);
        View play = a.findViewById(R.id.imageButtonPlay);
        play.performLongClick();
        // The speed pie has 6 items; as used here, item 0 is x0.1, 2 is x0.5, 4 is x1 and 5 is x2.
        pick(play, 0, 180, 6, 2);                           // x0.5
        assertEquals(0.5f, mp.speed, 1e-6f);
        // A left volume of 0 shows that the player was muted for the slow speed.
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f); // cfgMuteSlow is on by default
        assertTrue(video(a).isPlaying());
    }

    @Test
    public void speedPopupMasksCurrentSpeedAndMuteFollowsSetting() {
        prefs("cfgMuteSlow", false);
        Mp mp = new Mp();
        ActivityPlay a = play(session(-1, -1, -1, 0), mp);
        View play = a.findViewById(R.id.imageButtonPlay);
        play.performLongClick();
        // Picking the speed already in use calls setPlaybackParams no times.
        pick(play, 0, 180, 6, 4);                           // x1 is the current speed: masked
        assertEquals(0, mp.speedCalls);
        play.performLongClick();
        pick(play, 0, 180, 6, 5);                           // x2
        assertEquals(2f, mp.speed, 1e-6f);
        // A volume of 1 means no mute was applied.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f); // no mute without cfgMuteSlow
        play.performLongClick();
        pick(play, 0, 180, 6, 5);                           // x2 now masked
        assertEquals(1, mp.speedCalls);
        View spot = a.findViewById(R.id.imageButtonPlaySpot);
        spot.performLongClick();
        // The hot-spot play button opens the same speed pie, and its items give the same speeds.
        pick(spot, 0, 180, 6, 0);                           // hot-spot play button: x0.1
        assertEquals(0.1f, mp.speed, 1e-6f);
    }

    @Test
    public void menuSetsAspectRepeatMuteClearAndSettings() {
        Mp mp = new Mp();
        ActivityPlay a = play(session(10000, 20000, 30000, 15000), mp);
        // With 16:9 chosen, a 1600 by 1600 exact measure keeps the width and gives 1600 * 9 / 16 =
        // 900 for the height.
        choose(a, R.id.menu_aspect_1609);
        ViewVideo v = video(a);
        v.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        assertEquals(1600, v.getMeasuredWidth());
        assertEquals(900, v.getMeasuredHeight());
        choose(a, R.id.menu_repeat);
        assertTrue(mp.isLooping());
        choose(a, R.id.menu_mute);
        assertTrue(a.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
        Menu m = menu(a).getMenu();
        assertTrue(m.findItem(R.id.menu_aspect_1609).isChecked());
        assertTrue(m.findItem(R.id.menu_repeat).isChecked());
        assertTrue(m.findItem(R.id.menu_mute).isChecked());
        choose(a, R.id.menu_clear);
        assertEquals("", text(a, R.id.buttonA));
        assertEquals("", text(a, R.id.buttonB));
        assertEquals("", text(a, R.id.textViewC1));

        // The fullscreen flag is set before the settings change; after cfgHideStat becomes false
        // and MyConfig returns RESULT_OK, the flag must be cleared, so the activity applies
        // settings on that result.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        choose(a, R.id.menu_settings);
        Intent cfg = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MyConfig.class.getName(), cfg.getComponent().getClassName());
        prefs("cfgHideStat", false);
        shadowOf(a).receiveResult(cfg, android.app.Activity.RESULT_OK, null);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static MediaPlayer.TrackInfo track(int type, String lang) throws Exception {
        // TrackInfo is built through its (int, MediaFormat) constructor by reflection, with the
        // language carried in the format.
        Constructor<MediaPlayer.TrackInfo> k =
                MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
        k.setAccessible(true);
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_LANGUAGE, lang);
        return k.newInstance(type, f);
    }

    @Test
    public void menuHidesAndChecksItems() throws Exception {
        // Without a prepared player, the track item is hidden, aspect auto is checked, and repeat
        // only shows msg_can_not_set and stays unchecked.
        ActivityPlay a = play(session(-1, -1, -1, 0), null);   // not prepared: no player yet
        Menu m = menu(a).getMenu();
        assertFalse(m.findItem(R.id.menu_multilingual).isVisible());
        assertTrue(m.findItem(R.id.menu_aspect_auto).isChecked());
        assertFalse(m.findItem(R.id.menu_mute).isChecked());
        choose(a, R.id.menu_repeat);
        assertEquals(a.getString(R.string.msg_can_not_set), ShadowToast.getTextOfLatestToast());
        assertFalse(menu(a).getMenu().findItem(R.id.menu_repeat).isChecked());

        Mp mp = new Mp();
        // One video track and two audio tracks: the submenu lists only the audio tracks, so it has
        // 2 items, with eng checked first; picking jpn selects index 2 in the track array, because
        // the video track is at 0.
        mp.tracks = new MediaPlayer.TrackInfo[] {
            track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
            track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"),
            track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "jpn") };
        shadowOf(video(a)).getOnPreparedListener().onPrepared(mp);
        PopupMenu pm = menu(a);
        Menu sub = pm.getMenu().findItem(R.id.menu_multilingual).getSubMenu();
        assertTrue(pm.getMenu().findItem(R.id.menu_multilingual).isVisible());
        assertEquals(2, sub.size());
        assertEquals("jpn", sub.getItem(1).getTitle().toString());
        assertTrue(sub.getItem(0).isChecked());
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(sub.getItem(1));
        assertEquals(2, mp.selected);                           // stream number of the second audio track
        assertTrue(menu(a).getMenu().findItem(R.id.menu_multilingual).getSubMenu().getItem(1).isChecked());
    }

    @Test
    public void createShortcutPinsSessionThatReopensIt() {
        // AsyncTask work runs on the calling thread, so the shortcut is pinned by the time choose
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityPlay a = play(session(10000, 20000, 30000, 15000), new Mp());
        choose(a, R.id.menu_shortcut_cre);
        assertFalse(video(a).isPlaying());
        List<ShortcutInfo> pins = a.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pins.size());
        // With no thumbnail setting, the icon is the icon_shortcut resource.
        assertEquals(R.drawable.icon_shortcut, pins.get(0).getIcon().getResId());
        Intent it = pins.get(0).getIntent();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(URI, it.getDataString());
        assertEquals(ActivityMain.class.getName(), it.getComponent().getClassName());

        // Opening the shortcut's intent in ActivityMain starts ActivityPlay with isShortcut true
        // and a session equal to the one saved.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, it).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlay.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isShortcut", false));
        MyDb.Session r = (MyDb.Session) next.getSerializableExtra("session");
        assertFalse(r.isDifferentFrom(session(10000, 20000, 30000, 15000)));
    }

    @Test
    public void shortcutIntentExtrasAndThumbnailIcon() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs("cfgThumbIco", "-3");                             // frame at the current position
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // The frame is registered at 15000 ms given in microseconds, matching the current position
        // that cfgThumbIco "-3" takes.
        ShadowMediaMetadataRetriever.addFrame(app(), Uri.parse(URI), 15000 * 1000L, frame);
        ActivityPlay a = play(session(-1, 20000, -1, 15000), new Mp());
        choose(a, R.id.menu_shortcut_cre);
        ShortcutInfo pin = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        Icon icon = pin.getIcon();
        // The bitmap icon is a square shortcut_size pixels on each side.
        int px = a.getResources().getDimensionPixelSize(R.dimen.shortcut_size);
        assertEquals(Icon.TYPE_BITMAP, icon.getType());
        assertEquals(px, icon.getBitmap().getWidth());
        assertEquals(px, icon.getBitmap().getHeight());
        Intent it = pin.getIntent();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME, it.getFlags());
        assertTrue(it.getBooleanExtra("isShortcut", false));
        // The getter defaults differ from the expected values (true against false, 0 against -1),
        // so each assertion also shows that its extra was written.
        assertFalse(it.getBooleanExtra("AB", true));
        assertEquals(-1, it.getIntExtra("positionA", 0));
        assertEquals(20000, it.getIntExtra("positionB", 0));
        assertEquals(-1, it.getIntExtra("index1", 0));
        assertEquals(-1, it.getIntExtra("index3", 0));
        assertEquals(15000, it.getIntExtra("current", 0));
    }

    @Test
    public void reduceAndCropCenterKeepsTheMiddleSquare() {
        // 300 by 100 red with a green middle third: the centre 100 by 100 square, scaled down to
        // 50, is green at its corners.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) wide.setPixel(x, y, Color.GREEN);
        Bitmap out = MyMedia.reduceAndCropCenter(wide, 50);
        assertEquals(50, out.getWidth());
        assertEquals(50, out.getHeight());
        assertEquals(Color.GREEN, out.getPixel(1, 1));
        assertEquals(Color.GREEN, out.getPixel(48, 48));
        Bitmap tall = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.RED);
        for (int y = 100; y < 200; y++) for (int x = 0; x < 100; x++) tall.setPixel(x, y, Color.BLUE);
        // The tall case keeps the blue middle square and scales it up from 100 to 200, and a null
        // bitmap gives null.
        out = MyMedia.reduceAndCropCenter(tall, 200);
        assertEquals(200, out.getWidth());
        assertEquals(Color.BLUE, out.getPixel(2, 2));
        assertEquals(Color.BLUE, out.getPixel(197, 197));
        assertNull(MyMedia.reduceAndCropCenter(null, 50));
    }
}
