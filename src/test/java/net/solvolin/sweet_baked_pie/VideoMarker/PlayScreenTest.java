/*
 * End-to-end Robolectric tests of the play screen as a user meets it. ActivityMain receives a view
 * intent, a shortcut, or a launch plus a long tap in the folder list, and starts ActivityPlay for
 * a result; play() builds that activity from the started intent and fakes a prepared 60 s video
 * through the shadow video view's listeners. open or openFromList fills main, toPlay, c, a, v and
 * sv, which the instance helpers and assertions then read, so one of them must run first, and a
 * second call replaces them all. The static helpers (intent builders, pref, player, idle, touch,
 * pieItem, release) are shared with PlayRulesTest. The tests cover playback and the returned
 * session, errors, transport and seeking, the A-B section, index marks, saved scenes, the drawer,
 * the hot-spot panel and screen options.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The play screen as ActivityMain opens it, driven as a user does: J10-J13, J15, J20. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
    /**
     * Parsed into the view intents and registered as the data source in player(). openFromList
     * plays a separate file in MyFile's default directory, so its stored session points there
     * instead.
     */
    static final String URI = "file:///sdcard/Movies/clip.mp4";
    ActivityMain main;
    Intent toPlay;
    /**
     * The controller lets tests pause, resume and change the configuration of the running
     * ActivityPlay.
     */
    ActivityController<ActivityPlay> c;
    ActivityPlay a;
    ViewVideo v;
    /**
     * Shadow of v, used to set the duration and to fire the prepared, completion and error
     * listeners by hand.
     */
    ShadowVideoView sv;

    static Intent viewIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URI));
    }

    /**
     * Extras for a shortcut. posA and posB need not be in order, and ab says whether the section
     * starts switched on.
     */
    static Intent shortcut(int posA, int posB, boolean ab) {
        return viewIntent().putExtra("isShortcut", true).putExtra("AB", ab)
            .putExtra("positionA", posA).putExtra("positionB", posB);
    }

    /**
     * Booleans are stored as booleans and everything else is cast to String, so any other type
     * throws ClassCastException. commit() writes at once, so a preference set before open() is in
     * place when the screens start.
     */
    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** ActivityMain takes the intent, starts the play screen, which opens a 60 s video. */
    void open(Intent toMain) {
        // setup() runs the full create, start and resume, and ActivityMain must start ActivityPlay
        // for a result during it so that play() can find the intent.
        main = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
        play();
    }

    /** The launcher opens ActivityMain; a long tap on the video in the folder list plays it. */
    void openFromList() throws java.io.IOException {
        // An empty file is enough for the folder list to show it by name.
        java.io.File f = new java.io.File(MyFile.getDefaultDir(), "clip.mp4");
        f.getParentFile().mkdirs();
        f.createNewFile();
        main = Robolectric.buildActivity(ActivityMain.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets work posted to the main looper run before the list is read.
        idle(50);
        ListView lv = main.findViewById(R.id.listViewFile);
        // Every item named clip.mp4 gets the long click, with a null row view. If none matches,
        // nothing is started for a result and play() fails.
        for (int i = 0; i < lv.getCount(); i++) {
            if ("clip.mp4".equals(((RunFile.Item) lv.getItemAtPosition(i)).name)) {
                lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
            }
        }
        play();
    }

    void play() {
        // Takes the intent that ActivityMain started for a result and checks that it targets
        // ActivityPlay.
        toPlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPlay.class.getName(), toPlay.getComponent().getClassName());
        c = Robolectric.buildActivity(ActivityPlay.class, toPlay).setup();
        a = c.get();
        v = a.findViewById(R.id.videoView);
        sv = shadowOf(v);
        // The duration is set before the prepared callback, so the screen reads 60000 (shown as
        // 1:00 in j10).
        sv.setDuration(60000);
        // The prepared callback is fired here by hand, with a prepared player of the same length.
        sv.getOnPreparedListener().onPrepared(player());
        idle(20);
    }

    /** A player of the 60 s video in the prepared state. */
    static MediaPlayer player() {
        // Registers 60000 ms media info with no preparation delay for URI, so ShadowMediaPlayer
        // accepts setDataSource and prepare. A checked IOException becomes an AssertionError, so
        // tests can pass the player straight to listeners.
        try {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(URI);
            mp.prepare();
            return mp;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; this is how the
        // screen's delayed runners and long presses get their time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Unchecked cast: the caller's declared type decides the cast, and a wrong type throws
     * ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    <T extends View> T $(int id) {
        return (T) a.findViewById(id);
    }

    void click(int id) {
        View b = $(id);
        // A hidden or disabled button fails here instead of being clicked, so tests must tap the
        // panels into view first. performClick is true only when a click listener ran.
        assertTrue(b.isShown() && b.isEnabled());
        assertTrue(b.performClick());
    }

    String text(int id) {
        // Trimmed because the time texts are padded with leading spaces.
        return ((TextView) $(id)).getText().toString().trim();
    }

    int img(View iv) {
        // The resource id the shown drawable was created from, read through its shadow.
        return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and meta state is 0. x and y are in the view's
        // own coordinates, because the event goes straight to its dispatchTouchEvent.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A tap on the video: shows or hides the panels. */
    void tap() {
        View g = $(R.id.frameLayoutGesture);
        touch(g, MotionEvent.ACTION_DOWN, 100, 200);
        touch(g, MotionEvent.ACTION_UP, 100, 200);
        // The 350 ms idle lets any delayed work started by the tap run before the test goes on.
        idle(350);
    }

    /** The screen point of item i of the pie popup last shown above its anchor. */
    static float[] pieItem(int i, float offset, float sweep, int count) {
        // Requires the latest popup to be showing, and takes its first child as the pie view.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        View pie = ((ViewGroup) pw.getContentView()).getChildAt(0);
        int[] loc = new int[2];
        pie.getLocationOnScreen(loc);
        // r is 128 dp in pixels. The centre sits r*cos(offset) to the right of the pie's left edge
        // and r below its top.
        float r = 128 * pie.getResources().getDisplayMetrics().density;
        double cx = loc[0] + r * Math.cos(Math.toRadians(offset)), cy = loc[1] + r;
        // Item i's middle angle is offset + sweep/count*(i+0.5), and the point lies 0.75 r from
        // the centre. Subtracting cos and sin makes angles grow from the left going upward. For
        // (1, 45, 90, 2) at density 1 the angle is 112.5 degrees, giving about (cx+36.7, cy-88.7).
        double d = Math.toRadians(offset + sweep / count * (i + 0.5));
        return new float[] {(float) (cx - 0.75 * r * Math.cos(d)), (float) (cy - 0.75 * r * Math.sin(d))};
    }

    @Test
    public void j10_playsShowsPanelsAndReturnsSession() throws Exception {
        openFromList();
        // Opened from the list, the video plays at once and the title and end time are set while
        // the panels stay hidden.
        assertTrue(v.isPlaying());
        assertEquals("clip.mp4", text(R.id.textViewTitle));
        assertEquals("1:00", text(R.id.textViewEnd));
        assertEquals(View.GONE, $(R.id.viewTitle).getVisibility());
        tap();
        assertTrue($(R.id.viewTitle).isShown() && $(R.id.viewPlay).isShown() && $(R.id.viewSeek).isShown());
        assertEquals(R.drawable.ic_media_pause, img($(R.id.imageButtonPlay)));
        // The play button pauses and resumes, and its icon switches between pause and play.
        click(R.id.imageButtonPlay);
        assertFalse(v.isPlaying());
        assertEquals(R.drawable.ic_media_play, img($(R.id.imageButtonPlay)));
        click(R.id.imageButtonPlay);
        assertTrue(v.isPlaying());
        tap();
        assertEquals(View.GONE, $(R.id.viewTitle).getVisibility());
        // a long press toggles play
        touch($(R.id.frameLayoutGesture), MotionEvent.ACTION_DOWN, 100, 200);
        // Held for 800 ms, the press pauses playback and the spot button shows select_play.
        idle(800);
        touch($(R.id.frameLayoutGesture), MotionEvent.ACTION_UP, 100, 200);
        assertFalse(v.isPlaying());
        assertEquals(R.drawable.select_play, img($(R.id.imageButtonPlaySpot)));
        click(R.id.imageButtonPlaySpot);
        assertTrue(v.isPlaying());
        // A completion callback leaves the play button showing the play icon.
        sv.getOnCompletionListener().onCompletion(player());
        assertEquals(R.drawable.ic_media_play, img($(R.id.imageButtonPlay)));
        // back hands the session to ActivityMain, which stores it
        v.seekTo(7000);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(7000, ((MyDb.Session) result.getSerializableExtra("session")).current);
        shadowOf(main).receiveResult(toPlay, Activity.RESULT_OK, result);
        ArrayList<MyDb.Session> stored = new ArrayList<>();
        MyDb db = new MyDb(main);
        db.getAllSessions(stored);
        db.closeDb();
        assertEquals(1, stored.size());
        assertEquals(Uri.fromFile(new java.io.File(MyFile.getDefaultDir(), "clip.mp4")), stored.get(0).vid.toUri());
        assertEquals(7000, stored.get(0).current);
    }

    @Test
    public void j10_errorToastsAndFinishesCanceled() {
        open(viewIntent());
        // An IO extra under MEDIA_ERROR_UNKNOWN is reported as handled and maps to the cannot-play
        // message and a canceled finish.
        assertTrue(sv.getOnErrorListener().onError(player(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MyPlayer.ERROR_IO));
        assertEquals(a.getString(R.string.msg_can_not_play), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // open runs again and replaces every field, so the second error goes to a fresh screen.
        // ERROR_CANNOT_CONNECT as the what code maps to the cannot-connect message.
        open(viewIntent());
        sv.getOnErrorListener().onError(player(), MyPlayer.ERROR_CANNOT_CONNECT, 0);
        assertEquals(a.getString(R.string.msg_can_not_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void j11_transportSeekBarAndSwipe() {
        open(viewIntent());
        tap();
        // While playing, Ff and Rew move 5 s: from 20000 to 25000 and back.
        v.seekTo(20000);
        click(R.id.imageButtonFf);
        assertEquals(25000, v.getCurrentPosition());
        click(R.id.imageButtonRew);
        assertEquals(20000, v.getCurrentPosition());
        // Once paused, Ff shows the step icon and both buttons step by 250 ms. Long presses still
        // move 5 s: 20000 - 5000 = 15000, and back.
        click(R.id.imageButtonPlay);
        assertEquals(R.drawable.ic_step_plus, img($(R.id.imageButtonFf)));
        click(R.id.imageButtonFf);
        assertEquals(20250, v.getCurrentPosition());
        click(R.id.imageButtonRew);
        assertEquals(20000, v.getCurrentPosition());
        assertTrue($(R.id.imageButtonRew).performLongClick());
        assertEquals(15000, v.getCurrentPosition());
        assertTrue($(R.id.imageButtonFf).performLongClick());
        assertEquals(20000, v.getCurrentPosition());
        // Prev and Next go to 0 and to the 60 s end.
        click(R.id.imageButtonPrev);
        assertEquals(0, v.getCurrentPosition());
        click(R.id.imageButtonNext);
        assertEquals(60000, v.getCurrentPosition());
        assertEquals("1:00", text(R.id.textViewNow));
        // the seek bar seeks at release
        SeekBar sb = $(R.id.seekBar);
        // The centre of the track between the paddings, about 30000 of 60000 ms.
        float mid = sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) / 2f;
        touch(sb, MotionEvent.ACTION_DOWN, mid, 10);
        // Dragging moves only the bar's progress (within 300 of 30000); the video stays at 60000
        // until the release seeks to the bar's value.
        touch(sb, MotionEvent.ACTION_MOVE, mid, 10);
        assertEquals(60000, v.getCurrentPosition());
        assertEquals(30000, sb.getProgress(), 300);
        touch(sb, MotionEvent.ACTION_UP, mid, 10);
        assertEquals(sb.getProgress(), v.getCurrentPosition());
        assertEquals("0:30", text(R.id.textViewNow));
        // with cfgSeekPrev it seeks while dragging
        pref("cfgSeekPrev", true);
        // loadConfig re-reads the preferences into the running screen, so dragging to the track's
        // left edge now seeks to 0 before any release.
        ActivityMain.loadConfig(a);
        touch(sb, MotionEvent.ACTION_DOWN, sb.getPaddingLeft(), 10);
        touch(sb, MotionEvent.ACTION_MOVE, sb.getPaddingLeft(), 10);
        assertEquals(0, v.getCurrentPosition());
        touch(sb, MotionEvent.ACTION_UP, sb.getPaddingLeft(), 10);
        // a swipe to the left seeks forward by cfgSwipSens (40 ms a dp) and shows the film strip
        tap();
        // The preceding tap hides the panels. The finger moves 100 px left from x=250, so 10000 +
        // 4000 = 14000 at release; the film strip shows during the drag and hides afterwards.
        v.seekTo(10000);
        View g = $(R.id.frameLayoutGesture);
        touch(g, MotionEvent.ACTION_DOWN, 250, 200);
        touch(g, MotionEvent.ACTION_MOVE, 200, 200);
        touch(g, MotionEvent.ACTION_MOVE, 150, 200);
        assertEquals(View.VISIBLE, $(R.id.viewFilm).getVisibility());
        touch(g, MotionEvent.ACTION_UP, 150, 200);
        assertEquals(14000, v.getCurrentPosition());
        assertEquals(View.INVISIBLE, $(R.id.viewFilm).getVisibility());
    }

    @Test
    public void j12_sectionABLoopsAndStopsAtB() {
        open(viewIntent());
        tap();
        CheckBox box = $(R.id.checkBoxEnaAB), mini = $(R.id.checkBoxAB);
        v.seekTo(10000);
        // With no section yet, A only records 10 s, and the A-B box stays disabled until B is set.
        click(R.id.buttonA);
        assertEquals("0:10.0", text(R.id.buttonA));
        assertFalse(box.isEnabled());
        v.seekTo(20000);
        // Setting B gives a 10 s length and switches A-B on in both boxes.
        click(R.id.buttonB);
        assertEquals("0:20.0", text(R.id.buttonB));
        assertEquals("0:10.0", text(R.id.textViewDiffAB));
        assertTrue(box.isChecked() && box.isEnabled() && mini.isChecked());
        v.seekTo(30000);
        // Once both ends exist, A and B jump to their positions instead of setting them, so 30000
        // goes to 10000.
        click(R.id.buttonA);
        assertEquals(10000, v.getCurrentPosition());
        click(R.id.buttonB);
        assertEquals(20000, v.getCurrentPosition());
        // Past B, the runner returns to A within 150 ms. After the box is unchecked, 20500 stays
        // where it is.
        v.seekTo(20500);
        idle(150);
        assertEquals(10000, v.getCurrentPosition());
        click(R.id.checkBoxEnaAB);
        assertFalse(box.isChecked() || mini.isChecked());
        v.seekTo(20500);
        idle(150);
        assertEquals(20500, v.getCurrentPosition());
        // after completion, switching A-B on plays again from A (cfgABReplay)
        sv.getOnCompletionListener().onCompletion(player());
        // This tap hides the panels. After the completion, the mini box switches A-B on in both
        // boxes, jumps back to A and plays.
        tap();
        click(R.id.checkBoxAB);
        assertTrue(mini.isChecked() && box.isChecked());
        assertEquals(10000, v.getCurrentPosition());
        assertEquals(R.drawable.select_pause, img($(R.id.imageButtonPlaySpot)));
        // a long press on the A-B length opens the finish popup: stop at B
        tap();
        // The panels are shown again. Held for 700 ms, the A-B length opens the finish popup, and
        // the release picks item 1 of its two items, as in PlayRulesTest.
        View diff = $(R.id.frameLayoutDiffAB);
        touch(diff, MotionEvent.ACTION_DOWN, 10, 10);
        idle(700);
        float[] p = pieItem(1, 45, 90, 2);
        touch(diff, MotionEvent.ACTION_UP, p[0], p[1]);
        // Crossing B then finishes with the default fade_in5/fade_out5 and returns a session that
        // keeps the section on at 10000-20000.
        v.seekTo(20500);
        idle(150);
        assertTrue(a.isFinishing());
        assertEquals(R.anim.fade_in5, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out5, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        MyDb.Session s = (MyDb.Session) shadowOf(a).getResultIntent().getSerializableExtra("session");
        assertTrue(s.ab);
        assertEquals(10000, s.a);
        assertEquals(20000, s.b);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j13_indexMarksFromClipAndSpotAndZone() {
        // cfgSBAlways keeps the seek bar when the panels hide. The shortcut opens the section
        // 6000-12000 switched on.
        pref("cfgSBAlways", true);
        open(shortcut(6000, 12000, true));
        tap();
        v.seekTo(15000);
        // An empty clip slot records the position, and its icon turns from add to jump; slot 2
        // stays add.
        click(R.id.buttonC1);
        assertEquals("0:15.0", text(R.id.textViewC1));
        assertEquals(R.drawable.ic_clip_jmp, img($(R.id.imageViewC1)));
        assertEquals(R.drawable.ic_clip_add, img($(R.id.imageViewC2)));
        v.seekTo(30000);
        // A second click on a set slot jumps to its 30000 rather than storing 40000, and leaving
        // the section switches A-B off.
        click(R.id.buttonC2);
        v.seekTo(40000);
        click(R.id.buttonC2);
        assertEquals(30000, v.getCurrentPosition());
        assertFalse(((CheckBox) $(R.id.checkBoxEnaAB)).isChecked());
        // the zone behind the seek bar: A-B band, #1 and #2 in their colours
        View zone = $(R.id.viewZone);
        // NATIVE graphics mode makes draw produce real pixels. x = w * t / 60 maps t seconds onto
        // the zone width.
        Bitmap bm = Bitmap.createBitmap(zone.getWidth(), zone.getHeight(), Bitmap.Config.ARGB_8888);
        zone.draw(new Canvas(bm));
        int w = zone.getWidth(), h = zone.getHeight();
        // 9 s lies inside the 6-12 s band, while 3 s is outside every mark and stays fully
        // transparent (0). Marks #1 and #2 are sampled at 15 s and 30 s.
        assertColor(R.color.zone_ab, bm.getPixel(w * 9 / 60, h / 2));
        assertEquals(0, bm.getPixel(w * 3 / 60, h / 2));
        assertColor(R.color.zone_c1, bm.getPixel(Math.round(w * 15 / 60f), 0));
        assertColor(R.color.zone_c2, bm.getPixel(Math.round(w * 30 / 60f), h / 2));
        // the spot buttons jump while the panels are hidden; #3 is unset; the bar stays (cfgSBAlways)
        tap();
        // With the panels hidden, the spot panel and seek bar stay, the time text row is gone, and
        // slot 3 is disabled because it was never set.
        assertTrue($(R.id.viewSpot).isShown() && $(R.id.seekBar).isShown());
        assertEquals(View.GONE, $(R.id.linearLayoutSeekText).getVisibility());
        assertFalse($(R.id.buttonIndex3).isEnabled());
        sv.getOnCompletionListener().onCompletion(player());
        // After completion, index 1 jumps to 15000 and the spot button shows select_pause again.
        click(R.id.buttonIndex1);
        assertEquals(15000, v.getCurrentPosition());
        assertEquals(R.drawable.select_pause, img($(R.id.imageButtonPlaySpot)));
    }

    void assertColor(int colorId, int pixel) {
        // Passes when the pixel's alpha is over 0x40 and each RGB channel is within 23 of the
        // resource colour. The pixel's hex is the failure message.
        int want = a.getColor(colorId);
        assertTrue(Integer.toHexString(pixel), Color.alpha(pixel) > 0x40
            && Math.abs(Color.red(pixel) - Color.red(want)) < 24
            && Math.abs(Color.green(pixel) - Color.green(want)) < 24
            && Math.abs(Color.blue(pixel) - Color.blue(want)) < 24);
    }

    @Test
    public void j15_markSavesTheSceneOnce() {
        // The shortcut gives A=20000 and B=10000 with A-B on.
        open(shortcut(20000, 10000, true));
        tap();
        click(R.id.imageButtonMark);
        assertEquals(a.getString(R.string.msg_added), ShadowToast.getTextOfLatestToast());
        // A second Mark on the same scene only toasts the already-added message. One scene is
        // stored, with its ends in ascending order.
        click(R.id.imageButtonMark);
        assertEquals(a.getString(R.string.msg_already_added), ShadowToast.getTextOfLatestToast());
        ArrayList<MyDb.Scene> scenes = new ArrayList<>();
        MyDb db = new MyDb(a);
        db.getScenesByVid(a, scenes, new Vid(Uri.parse(URI)));
        db.closeDb();
        assertEquals(1, scenes.size());
        assertEquals(10000, scenes.get(0).a);
        assertEquals(20000, scenes.get(0).b);
    }

    @Test
    public void j20_drawerAndHotSpot() {
        // cfgHotRight puts the hot-spot panel on the right. This shortcut's section starts
        // switched off.
        pref("cfgHotRight", true);
        open(shortcut(10000, 20000, false));
        // With default options, fullscreen is set and keep-screen-on is not; compare
        // j20_screenOptionsAndLandscape.
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // the hot-spot panel: bottom right in portrait, a column at the right side in landscape
        LinearLayout hot = $(R.id.linearLayoutMiniRoot);
        assertTrue(hot.isShown());
        assertEquals(LinearLayout.HORIZONTAL, hot.getOrientation());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) hot.getLayoutParams()).gravity);
        // The test keeps reading the same hot view after configurationChange, so it needs the
        // screen to update that view rather than be rebuilt.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle(50);
        assertEquals(LinearLayout.VERTICAL, hot.getOrientation());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((FrameLayout.LayoutParams) hot.getLayoutParams()).gravity);
        // the drawer: touch its left edge, let go over an item
        ViewGroup drawer = $(R.id.viewDrawer);
        // Child 0 is the left edge and child 1 is the other edge.
        View edge = drawer.getChildAt(0);
        assertTrue(edge.isShown());
        // each edge, centred on its side, keeps the system's back gesture off its own area
        for (View e : new View[] {edge, drawer.getChildAt(1)}) {
            // Each edge has a positive top and excludes exactly its own bounds from the system
            // gestures.
            assertTrue(e.getTop() > 0);
            assertEquals(java.util.List.of(new Rect(0, 0, e.getWidth(), e.getHeight())), e.getSystemGestureExclusionRects());
        }
        // The popup is already showing on ACTION_DOWN. Releasing over an item acts on that item
        // and closes the popup.
        touch(edge, MotionEvent.ACTION_DOWN, 4, 10);
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        idle(50);
        // Releasing over the A-B box switches A-B on in both the popup and the screen's mini box.
        release(edge, pw.getContentView().findViewById(R.id.frameLayoutBoxAB));
        assertFalse(pw.isShowing());
        assertTrue(((CheckBox) pw.getContentView().findViewById(R.id.checkBoxAB)).isChecked());
        assertTrue(((CheckBox) $(R.id.checkBoxAB)).isChecked());
        touch(edge, MotionEvent.ACTION_DOWN, 4, 10);
        idle(50);
        // Releasing over the play spot pauses playback, and its icon in the popup turns to play.
        release(edge, pw.getContentView().findViewById(R.id.imageButtonPlaySpot));
        assertFalse(v.isPlaying());
        assertEquals(R.drawable.ic_media_play, img(pw.getContentView().findViewById(R.id.imageButtonPlaySpot)));
        // From 15000, inside the section, the previous-spot item jumps to A at 10000.
        v.seekTo(15000);
        touch(edge, MotionEvent.ACTION_DOWN, 4, 10);
        idle(50);
        release(edge, pw.getContentView().findViewById(R.id.imageButtonPrevSpot));
        assertEquals(10000, v.getCurrentPosition());
    }

    @Test
    public void j20_landscapeHotSpotPanelOnTheRightTakesItsTouch() {
        pref("cfgHotRight", true);
        open(viewIntent());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle(50);
        assertTrue(v.isPlaying());
        // a finger on the centre of the panel's play button, given to the window as a screen gets it
        View play = $(R.id.imageButtonPlaySpot);
        // The play spot's centre in window coordinates is sent to the decor view, so the touch
        // passes through the whole view tree. Pausing shows that the panel's button received it.
        int[] p = new int[2];
        play.getLocationInWindow(p);
        float x = p[0] + play.getWidth() / 2f, y = p[1] + play.getHeight() / 2f;
        View window = a.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        idle(50);
        assertFalse(v.isPlaying());
    }

    static void release(View edge, View item) {
        // The item's centre in its parent, plus the parent's screen position, minus the edge's
        // screen position, gives the release point in the edge's own coordinates. A zero item
        // width means the popup content is not laid out yet, and the test fails.
        int[] e = new int[2], b = new int[2];
        edge.getLocationOnScreen(e);
        ((View) item.getParent()).getLocationOnScreen(b);
        assertTrue(item.getWidth() > 0);
        touch(edge, MotionEvent.ACTION_UP, item.getLeft() + item.getWidth() / 2f + b[0] - e[0],
            item.getTop() + item.getHeight() / 2f + b[1] - e[1]);
    }

    @Test
    public void j20_screenOptionsAndLandscape() {
        // Each option maps to a check below: the status bar is kept (no FLAG_FULLSCREEN), sleep is
        // off (FLAG_KEEP_SCREEN_ON) and navigation is hidden. Background opacity 8 gives
        // 0x88000000, button opacity 15 gives an opaque white MULTIPLY filter, hot spots off leave
        // the mini panel invisible, and left landscape gives reverse landscape.
        pref("cfgHideStat", false);
        pref("cfgDisSleep", true);
        pref("cfgHideNavi", true);
        pref("cfgOpacBack", "8");
        pref("cfgOpacButt", "15");
        pref("cfgEnaHotSp", false);
        pref("cfgLandEnab", true);
        pref("cfgLandIfLk", false);
        pref("cfgLandLeft", true);
        open(viewIntent());
        int flags = a.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(0x88000000, ((ColorDrawable) $(R.id.linearLayoutTitleRoot).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY),
            $(R.id.imageButtonPlay).getBackground().getCurrent().getColorFilter());
        assertEquals(View.INVISIBLE, $(R.id.viewMini).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
        // with cfgLandIfLk the lock applies only while auto-rotation is off
        pref("cfgLandIfLk", true);
        // With auto-rotation on, cfgLandIfLk leaves the orientation unspecified. The second open
        // builds a fresh screen that reads the changed settings.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION, 1);
        open(viewIntent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }
}
