/*
 * Robolectric tests of the rules behind the play screen's jobs: seeks and swipes stay inside the
 * A-B section, and once A-B is off they stay inside 0 and the 60 s duration; the section length
 * label enables the boxes; the runner loops from B back to A and can finish the screen at B. The
 * helpers for enlarged touch areas, video sizing, pie hit tests and time text are tested too. The
 * screen tests borrow a PlayScreenTest instance whose open() must run first, because it fills the
 * activity, controller and video fields that the assertions read. The other tests build their
 * views directly.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the play screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
    /**
     * Used only for its helpers; its fields a, c and v stay null until s.open runs.
     */
    final PlayScreenTest s = new PlayScreenTest();

    void click(int id) {
        s.click(id);
    }

    int pos() {
        return s.v.getCurrentPosition();
    }

    /**
     * Seeks to from, then drags across the gesture layer from x=400 to x=400-dx in two moves, so a
     * positive dx is a swipe to the left. At the rate seen in PlayScreenTest.j11 (100 px gives
     * 4000 ms), dx=300 asks for 12000 ms.
     */
    void swipe(int from, int dx) {
        View g = s.$(R.id.frameLayoutGesture);
        s.v.seekTo(from);
        PlayScreenTest.touch(g, MotionEvent.ACTION_DOWN, 400, 200);
        PlayScreenTest.touch(g, MotionEvent.ACTION_MOVE, 400 - dx / 2, 200);
        PlayScreenTest.touch(g, MotionEvent.ACTION_MOVE, 400 - dx, 200);
        PlayScreenTest.touch(g, MotionEvent.ACTION_UP, 400 - dx, 200);
    }

    @Test
    public void seeksStopAtTheSectionEndsThenAtTheVideoEnds() {
        // B before A: the section is 10-20 s whichever way round
        s.open(PlayScreenTest.shortcut(20000, 10000, true));
        // The panels must be shown, because click asserts that the button is visible. The shortcut
        // gives A=20000 and B=10000, yet Prev lands on the lower end, 10000.
        s.tap();
        click(R.id.imageButtonPrev);
        assertEquals(10000, pos());
        s.v.seekTo(12000);
        // Rew from 12000 would reach 7000 with its 5 s step, but it stops at the section start.
        click(R.id.imageButtonRew);
        assertEquals(10000, pos());
        s.v.seekTo(18000);
        // Ff from 18000 would reach 23000 but stops at 20000, and Next goes no further than B
        // either.
        click(R.id.imageButtonFf);
        assertEquals(20000, pos());
        click(R.id.imageButtonNext);
        assertEquals(20000, pos());
        // This tap hides the panels again before swiping on the gesture layer, as
        // PlayScreenTest.j11 also does.
        s.tap();
        // 15000 + 12000 = 27000 is cut to B, and 15000 - 12000 = 3000 is cut to A.
        swipe(15000, 300);
        assertEquals(20000, pos());
        swipe(15000, -300);
        assertEquals(10000, pos());
        // a jump out of the section switches A-B off
        s.tap();
        SeekBar sb = s.$(R.id.seekBar);
        // The last pixel of the track is close to 60000, far past B.
        float x = sb.getWidth() - sb.getPaddingRight() - 1;
        PlayScreenTest.touch(sb, MotionEvent.ACTION_DOWN, x, 10);
        PlayScreenTest.touch(sb, MotionEvent.ACTION_UP, x, 10);
        assertFalse(((CheckBox) s.$(R.id.checkBoxEnaAB)).isChecked());
        // then only 0 and the duration bound them
        click(R.id.imageButtonPlay);
        // Whatever step Ff and Rew use after the Play click, 59900 forward is cut to the 60000
        // duration and 100 back is cut to 0, for the long press as well.
        s.v.seekTo(59900);
        click(R.id.imageButtonFf);
        assertEquals(60000, pos());
        s.v.seekTo(100);
        click(R.id.imageButtonRew);
        assertEquals(0, pos());
        assertTrue(s.$(R.id.imageButtonRew).performLongClick());
        assertEquals(0, pos());
        click(R.id.imageButtonNext);
        assertEquals(60000, pos());
        s.tap();
        // With A-B off, 59000 + 12000 is cut to the duration and 1000 - 12000 to 0.
        swipe(59000, 300);
        assertEquals(60000, pos());
        swipe(1000, -300);
        assertEquals(0, pos());
    }

    @Test
    public void setSectionABShowsTheLengthAndEnablesTheBoxes() {
        // A plain view intent opens no section, so the A-B box, Mark and the mini box start
        // disabled, and the mini box starts hidden.
        s.open(PlayScreenTest.viewIntent());
        CheckBox box = s.$(R.id.checkBoxEnaAB), mini = s.$(R.id.checkBoxAB);
        assertFalse(box.isEnabled() || s.$(R.id.imageButtonMark).isEnabled());
        assertEquals(View.INVISIBLE, mini.getVisibility());
        MyViews views = new MyViews(s.a);
        // The two ends may come in either order: 5000 and 2000 give a 3000 ms length, shown as
        // 0:03.0.
        views.setSectionAB(5000, 2000);
        assertEquals("0:03.0", s.text(R.id.textViewDiffAB));
        assertTrue(box.isEnabled() && s.$(R.id.imageButtonMark).isEnabled() && mini.isEnabled());
        assertEquals(View.VISIBLE, mini.getVisibility());
        // A negative end clears the label and disables all three controls again.
        views.setSectionAB(-1, 2000);
        assertEquals("", s.text(R.id.textViewDiffAB));
        assertFalse(box.isEnabled() || s.$(R.id.imageButtonMark).isEnabled() || mini.isEnabled());
    }

    @Test
    public void runnerLoopsToAStopsWithPauseAndFinishesAtBWithTheChosenFade() {
        // The value "8" selects the fade_in8/fade_out8 transition, which is checked when the
        // screen finishes at B.
        PlayScreenTest.pref("cfgAftTaste", "8");
        s.open(PlayScreenTest.shortcut(20000, 10000, true));
        // Past B while playing, the runner is back at A within 100 ms.
        s.v.seekTo(20100);
        PlayScreenTest.idle(100);
        assertEquals(10000, pos());
        // While the activity is paused, no loop happens even after 500 ms. Once it resumes, the
        // loop runs and the time label follows.
        s.c.pause();
        s.v.seekTo(20100);
        PlayScreenTest.idle(500);
        assertEquals(20100, pos());
        s.c.resume();
        PlayScreenTest.idle(100);
        assertEquals(10000, pos());
        assertEquals("0:10", s.text(R.id.textViewNow));
        // stop at B from the finish popup
        s.tap();
        // Holding the A-B length for 700 ms opens the finish popup. Letting go over pieItem(1, 45,
        // 90, 2) chooses that popup's second item.
        View diff = s.$(R.id.frameLayoutDiffAB);
        PlayScreenTest.touch(diff, MotionEvent.ACTION_DOWN, 10, 10);
        PlayScreenTest.idle(700);
        float[] p = PlayScreenTest.pieItem(1, 45, 90, 2);
        PlayScreenTest.touch(diff, MotionEvent.ACTION_UP, p[0], p[1]);
        // 19000 is still inside the section, so the screen keeps running. Only passing B finishes
        // it, which hides the seek panel and returns 20100 as the session's current position.
        s.v.seekTo(19000);
        PlayScreenTest.idle(300);
        assertFalse(s.a.isFinishing());
        s.v.seekTo(20100);
        PlayScreenTest.idle(100);
        assertTrue(s.a.isFinishing());
        assertEquals(View.GONE, s.$(R.id.viewSeek).getVisibility());
        assertEquals(R.anim.fade_in8, shadowOf(s.a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out8, shadowOf(s.a).getPendingTransitionExitAnimationResourceId());
        assertEquals(20100, ((MyDb.Session) shadowOf(s.a).getResultIntent().getSerializableExtra("session")).current);
    }

    @Test
    public void enlargedTouchAreaIsCentredOnItsView() {
        // A bare activity hosts a 20x20 box centred in its parent; no play screen is involved.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(act);
        CheckBox box = new CheckBox(act);
        parent.addView(box, new FrameLayout.LayoutParams(20, 20, Gravity.CENTER));
        MyUty.enlargeHitRect(box, R.dimen.checkbox_width, R.dimen.panel_height);
        act.setContentView(parent);
        PlayScreenTest.idle(50);
        // the area is 56x48 around the box: a touch 25 px right of its centre reaches it
        float x = box.getLeft() + 35, y = box.getTop() + 10;
        // x lies 35 px from the box's left edge, outside its 20 px width, so the box can only be
        // checked through the enlarged area. y is the box's vertical centre.
        PlayScreenTest.touch(parent, MotionEvent.ACTION_DOWN, x, y);
        PlayScreenTest.touch(parent, MotionEvent.ACTION_UP, x, y);
        PlayScreenTest.idle(50);
        assertTrue(box.isChecked());
    }

    @Test
    public void videoViewFitsTheChosenAspectInside() {
        // With no ratio set, the view takes the exact 1080x1920 it is given.
        ViewVideo vv = new ViewVideo(RuntimeEnvironment.getApplication());
        int w = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY);
        vv.measure(w, h);
        assertEquals(1080, vv.getMeasuredWidth());
        assertEquals(1920, vv.getMeasuredHeight());
        // 16:9 inside 1080x1920 is bounded by the width: 1080 * 9 / 16 = 607.5, measured as 607.
        vv.setAspectRatio(16, 9);
        vv.measure(w, h);
        assertEquals(1080, vv.getMeasuredWidth());
        assertEquals(607, vv.getMeasuredHeight());
        // The specs are swapped to 1920x1080, so 4:3 is bounded by the height: 1080 * 4 / 3 =
        // 1440.
        vv.setAspectRatio(4, 3);
        vv.measure(h, w);
        assertEquals(1440, vv.getMeasuredWidth());
        assertEquals(1080, vv.getMeasuredHeight());
    }

    @Test
    public void pieHitsOnlyShownUnmaskedItemsInsideItsRing() {
        String[] titles = {"a", "b", "c", "d"};
        MyPie pie = new MyPie(RuntimeEnvironment.getApplication(), 1f, 100, 0, 180, titles);
        pie.setWindowOffset(0, 100, 100);
        // the fan rises above its centre (100,100), item 0 on the left
        assertEquals(-1, pie.getHitButton(pie, 25, 99));
        // Before setShown(true), every point misses, even one that lies on item 0.
        pie.setShown(true);
        assertEquals(0, pie.getHitButton(pie, 25, 99));
        assertEquals(1, pie.getHitButton(pie, 75, 40));
        assertEquals(2, pie.getHitButton(pie, 125, 40));
        assertEquals(3, pie.getHitButton(pie, 175, 99));
        // These three points miss: 30 px above the centre falls in the hole, 105 px above it falls
        // past the outer edge, and 75 px below it falls in the empty lower half.
        assertEquals(-1, pie.getHitButton(pie, 100, 70));
        assertEquals(-1, pie.getHitButton(pie, 100, -5));
        assertEquals(-1, pie.getHitButton(pie, 100, 175));
        // Bit 2 masks item 2, so the point that hit it before now misses.
        pie.setMask(1 << 2);
        assertEquals(-1, pie.getHitButton(pie, 125, 40));
        // turned by 90 degrees (a side popup), item 0 is on top
        pie.setMask(0);
        pie.setWindowOffset(90, 100, 100);
        // Rotated by 90 degrees, the items run from top to bottom just right of the centre line.
        assertEquals(0, pie.getHitButton(pie, 101, 25));
        assertEquals(3, pie.getHitButton(pie, 101, 175));
    }

    @Test
    public void timeFormats() {
        // msec2str4 pads m:ss to six characters and drops the remainder: 999 gives 0:00 and 61999
        // gives 1:01. Minutes go past 59, so 3700000 gives 61:40.
        assertEquals("  0:00", MyUty.msec2str4(999));
        assertEquals("  1:01", MyUty.msec2str4(61999));
        assertEquals(" 61:40", MyUty.msec2str4(3700000));
        // msec2str5 adds tenths, which are also cut rather than rounded (5250 gives 5.2, 3700999
        // gives 40.9), and pads to seven characters.
        assertEquals(" 0:00.0", MyUty.msec2str5(99));
        assertEquals(" 0:05.2", MyUty.msec2str5(5250));
        assertEquals("10:00.0", MyUty.msec2str5(600000));
        assertEquals("61:40.9", MyUty.msec2str5(3700999));
    }
}
