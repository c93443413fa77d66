/*
 * Tests ActivityPlay's volume, mute and brightness controls and its handling of media keys,
 * building each activity with the prefs, session and play helpers of PlayMenuTest. Preferences
 * such as cfgVolButto, cfgMediaKey and the swap keys are written before play(), and each new
 * activity reads them when it is built. A shadow AudioManager adds ADJUST_TOGGLE_MUTE so that mute
 * toggling can be checked through isStreamMute. The key helper sends a full down and up press but
 * returns only the down result.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import static net.solvolin.sweet_baked_pie.VideoMarker.PlayMenuTest.play;
import static net.solvolin.sweet_baked_pie.VideoMarker.PlayMenuTest.prefs;
import static net.solvolin.sweet_baked_pie.VideoMarker.PlayMenuTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Play screen J17 (volume, mute, brightness) and J19 (media keys). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayKeysTest.ToggleMuteAudioManager.class)
public class PlayKeysTest {

    /** Robolectric's AudioManager knows mute and unmute but not ADJUST_TOGGLE_MUTE. */
    @Implements(AudioManager.class)
    public static class ToggleMuteAudioManager extends ShadowAudioManager {
        /**
         * The toggle flips the mute state that the shadow keeps for the stream, and every other
         * direction goes to Robolectric's own handling, so volume up and down still change the
         * stored volume.
         */
        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            if (direction == AudioManager.ADJUST_TOGGLE_MUTE) setIsStreamMute(stream, !isStreamMute(stream));
            else super.adjustStreamVolume(stream, direction, flags);
        }
    }

    /**
     * Returns whether the activity consumed the ACTION_DOWN event; the ACTION_UP is sent only to
     * complete the press, and its result is ignored.
     */
    static boolean key(ActivityPlay a, int code) {
        boolean down = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return down;
    }

    static boolean muted(ActivityPlay a) {
        return a.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void volumeKeysTitleButtonsAndBrightnessBar() {
        // Turns on the volume, mute and brightness title buttons, which are GONE by default, as
        // titleHidesButtonsThatAreOff shows.
        prefs("cfgVolButto", true, "cfgMuteButt", true, "cfgBrightBu", true);
        // No A, B or #1 mark and a start at 0 ms; passing an Mp makes the video prepared with a
        // duration of 60 s.
        ActivityPlay a = play(session(-1, -1, -1, 0), new PlayMenuTest.Mp());
        AudioManager am = a.getSystemService(AudioManager.class);
        int vol = 5;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        View bar = a.findViewById(R.id.viewVolume);
        SeekBar seek = a.findViewById(R.id.seekBarVol);
        // With the volume at 5, one volume-up press moves the stream and the seek bar to 6 and
        // shows the volume panel.
        assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(vol + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(vol + 1, seek.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Advancing the main looper by 3 s must be enough for the panel's delayed hide to run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, bar.getVisibility());   // faded out

        a.findViewById(R.id.imageViewVolDec).performClick();
        assertEquals(vol, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.imageViewVolInc).performClick();
        assertEquals(vol + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.imageViewMute).performClick();
        assertTrue(muted(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewMute1).getVisibility());
        // Calls the listener directly with fromUser true, as a drag would; setting 3 both sets the
        // volume and ends the mute that the mute button set.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);   // drag
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(muted(a));

        a.findViewById(R.id.imageViewBriHalf).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewBright).getVisibility());
        CheckBox system = a.findViewById(R.id.checkBoxBri);
        assertTrue(system.isChecked());
        SeekBar bri = a.findViewById(R.id.seekBarBri);
        // Progress p gives a window brightness of (p + 1) / 255, so 127 gives 128 / 255, about
        // 0.502; moving the bar also unchecks the system-brightness box.
        shadowOf(bri).getOnSeekBarChangeListener().onProgressChanged(bri, 127, true);
        assertEquals(128f / 255, a.getWindow().getAttributes().screenBrightness, 1e-6f);
        assertFalse(system.isChecked());
        // Checking the box again hands brightness back to the system with
        // BRIGHTNESS_OVERRIDE_NONE.
        system.performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                a.getWindow().getAttributes().screenBrightness, 0f);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.viewBright).getVisibility());
    }

    @Test
    public void titleHidesButtonsThatAreOff() {
        // With no preferences written, only the overflow button is shown in the title.
        ActivityPlay a = play(session(-1, -1, -1, 0), new PlayMenuTest.Mp());
        assertEquals(View.GONE, a.findViewById(R.id.imageViewMute).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imageViewVolDec).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imageViewVolInc).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imageViewBriHalf).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewOF).getVisibility());
    }

    @Test
    public void mediaKeysDriveThePlayer() {
        prefs("cfgMediaKey", true);
        // Starts at 30000 ms of a 60000 ms video, so that steps in both directions and jumps to
        // either end can be told apart.
        ActivityPlay a = play(session(-1, -1, -1, 30000), new PlayMenuTest.Mp());
        ViewVideo v = a.findViewById(R.id.videoView);
        assertTrue(v.isPlaying());
        assertTrue(key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(v.isPlaying());
        // Rewind steps back 250 ms (30000 to 29750), fast forward steps 250 ms ahead, next jumps
        // to the 60000 ms end and previous jumps to 0.
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(29750, v.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(30000, v.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(60000, v.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, v.getCurrentPosition());
        // The headset hook toggles play and pause, so it restarts the video that PLAY_PAUSE
        // paused.
        key(a, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(v.isPlaying());
        assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertTrue(muted(a));
    }

    @Test
    public void keyMappingWithSwapsAndWithoutMediaKeys() {
        // Swapping makes PREVIOUS and NEXT do the 250 ms steps and REWIND and FAST_FORWARD do the
        // jumps; the headset hook is turned off.
        prefs("cfgMediaKey", true, "cfgSwapPrev", true, "cfgSwapNext", true, "cfgHeadHook", false);
        ActivityPlay a = play(session(-1, -1, -1, 30000), new PlayMenuTest.Mp());
        ViewVideo v = a.findViewById(R.id.videoView);
        // The video is paused first, so that the hook check below can show that nothing restarted
        // it.
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);                 // swapped: rewind step
        assertEquals(29750, v.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_NEXT);                     // swapped: forward step
        assertEquals(30000, v.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);                   // swapped: previous
        assertEquals(0, v.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);             // swapped: next
        assertEquals(60000, v.getCurrentPosition());
        // onKeyDown is called directly so that its return value shows whether the key is taken;
        // with the hook off it is not taken and the video stays paused.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK,   // hook off
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertFalse(v.isPlaying());

        // The new activity reads these values when it is built; with media keys off, none of the
        // seven keys is consumed, and the player's state, position and mute state stay unchanged.
        prefs("cfgMediaKey", false, "cfgHeadHook", true);        // without media keys nothing is taken
        a = play(session(-1, -1, -1, 30000), new PlayMenuTest.Mp());
        v = a.findViewById(R.id.videoView);
        for (int code : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_VOLUME_MUTE}) {
            assertFalse(a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        }
        assertTrue(v.isPlaying());
        assertEquals(30000, v.getCurrentPosition());
        assertFalse(muted(a));
        // Volume keys are handled even when media keys are off.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}
