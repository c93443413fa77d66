/*
 * Drives a video playback screen by routing the ViewVideo's media-player callbacks, seek-bar
 * drags, swipes, taps and long presses into one controller. The controller keeps an A-B loop pair
 * and three index marks, each -1 when unset. Marks start from the MyDb.Session given to the
 * constructor; onBackPressed writes them back into that session, and getSession returns a fresh
 * copy. runner enforces the loop and updates the progress display. onPause and the preview-mode
 * methods save and restore position and play state around interruptions. Popups for marks, speed,
 * loop ending and scene marking call back into the same state, and A-B scenes are stored through
 * MyDb.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;

public class MyPlayer {

	/**
	 * One selectable audio stream as collected by updateMenuByTrackInfo. streamNo is the index
	 * into the MediaPlayer track-info array, which is the value selectTrack passes on. lang is
	 * that track's reported language.
	 */
	public class Track {
		String lang;
		int streamNo;
	}

	/**
	 * Codes matched against the value errorHdr picks. The four connection codes select the
	 * can't-connect message; every other value, listed here or not, gets the can't-play message.
	 */
	static final int ERROR_NOT_CONNECTED       = -1001;
	static final int ERROR_ALREADY_CONNECTED   = -1000;
	static final int ERROR_UNKNOWN_HOST        = -1002;
	static final int ERROR_CANNOT_CONNECT      = -1003;
	static final int ERROR_IO                  = -1004;
	static final int ERROR_CONNECTION_LOST     = -1005;
	static final int ERROR_MALFORMED           = -1007;
	static final int ERROR_OUT_OF_RANGE        = -1008;
	static final int ERROR_BUFFER_TOO_SMALL    = -1009;
	static final int ERROR_UNSUPPORTED         = -1010;

	static final int ERROR_END_OF_STREAM       = -1011;
	static final int MEDIA_ERROR_BASE          = -1000;

	/**
	 * Step sizes in the units of getCurrentPosition. A tap on rewind or fast-forward moves STEP
	 * while paused and FAST while playing. A long press while paused always moves FAST.
	 */
	static final int STEP = 250;
	static final int FAST = 5000;

	private Activity activity = null;
	private MyDb.Session session = null;

	/**
	 * onScroll divides swipe distance by this, so the same finger travel gives similar seeks on
	 * different screens. It is floored at 0.75 because a smaller divisor would give larger jumps
	 * on low-density screens.
	 */
	private float density = 1.0f;

	private ViewVideo videoView = null;
	private GestureDetector gestureDetector = null;
	
	private MyViews myViews = null;

	private MyPopup myPopupPos = null;
	private MyPopup myPopupSpe = null;
	private MyPopup myPopupFin = null;
	private MyPopup myPopupMar = null;
	private ViewFilm viewFilm = null;
	private ViewVolume viewVolu = null;
	private ViewBright viewBrig = null;

	/**
	 * When true, runner ends the activity once playback passes the later A-B point instead of
	 * looping back; set from the finish popup.
	 */
	private boolean isFlagStop = false;
	/**
	 * True from the seek bar's start-tracking to its stop-tracking; while set, runner leaves the
	 * progress display to the drag.
	 */
	private boolean isSeeking = false;
	/**
	 * Swipe state: 0 before a drag direction is known, 1 for a horizontal seek swipe, -1 for a
	 * mostly vertical drag that is ignored. It is reset to 0 on each down, up and cancel.
	 */
	private int touchStat = 0;
	
	private ArrayList<Track> arrayTrack = null;
	
	/**
	 * Current speed value. 1000 is the only value at which mute-on-slow leaves the sound on and
	 * seek muting is lifted. It must equal one of the six popup values for the speed popup to
	 * highlight an item.
	 */
	private int currentSpeed = 1000;

	/**
	 * Set by onPause and consumed by the next onPrepared, which seeks back to pausedPlayPos and
	 * restarts only if pausedPlayFlg shows playback was running.
	 */
	private boolean isPaused = false;
	private boolean pausedPlayFlg = false;
	private int pausedPlayPos = 0;

	/**
	 * While inPreviewMode is set, runner does nothing, so seeks made by changePreview are neither
	 * looped nor pushed to the progress bar. The savedPlay fields hold what afterPreviewMode
	 * restores.
	 */
	private boolean inPreviewMode = false;
	private boolean savedPlayFlg = false;
	private int savedPlayPos = 0;
	
	public MyPlayer(Activity act, MyDb.Session sess, boolean isShortcut) {
		activity = act;
		session = sess;

		density = activity.getResources().getDisplayMetrics().density;
		if (density < 0.75f) {
			density = 0.75f;
		}

		videoView =(ViewVideo)activity.findViewById(R.id.videoView);
		videoView.setOnPreparedListener(prepHdr);
		videoView.setOnCompletionListener(compHdr);
		videoView.setOnErrorListener(errorHdr);
		videoView.setOnBufferingUpdateListener(buffHdr);

		gestureDetector = new GestureDetector(activity, gestureHdr);

		myViews = new MyViews(activity);
		myViews.setOnClick(clickHdr);
		myViews.setOnLongClick(longHdr);
		myViews.setOnSeek(seekHdr);
		myViews.setOnGesture(touchHdr);

		Button buttonA = (Button)activity.findViewById(R.id.buttonA);
		Button buttonB = (Button)activity.findViewById(R.id.buttonB);
		Button buttonC1 = (Button)activity.findViewById(R.id.buttonC1);
		Button buttonC2 = (Button)activity.findViewById(R.id.buttonC2);
		Button buttonC3 = (Button)activity.findViewById(R.id.buttonC3);
		ImageButton ibP = (ImageButton)activity.findViewById(R.id.imageButtonPlay);
		ImageButton ibS = (ImageButton)activity.findViewById(R.id.imageButtonPlaySpot);
		FrameLayout flAB = (FrameLayout)activity.findViewById(R.id.frameLayoutDiffAB);
		ImageButton ibM = (ImageButton)activity.findViewById(R.id.imageButtonMark);

		myPopupPos = new MyPopup(activity, 34, 112, R.array.array_pos);
		myPopupSpe = new MyPopup(activity, 0, 180, R.array.array_speed);
		myPopupFin = new MyPopup(activity, 45, 90, R.array.array_finish);
		myPopupMar = new MyPopup(activity, 0, 90, R.array.array_mark);

		myPopupPos.setOnItemClickListener(popupPosHdr);
		myPopupSpe.setOnItemClickListener(popupSpeedHdr);
		myPopupFin.setOnItemClickListener(popupFinishHdr);
		myPopupMar.setOnItemClickListener(popupMarkHdr);

		myPopupPos.setAnchorView(buttonA);
		myPopupPos.setAnchorView(buttonB);
		myPopupPos.setAnchorView(buttonC1);
		myPopupPos.setAnchorView(buttonC2);
		myPopupPos.setAnchorView(buttonC3);
		myPopupSpe.setAnchorView(ibP);
		myPopupSpe.setAnchorView(ibS);
		myPopupFin.setAnchorView(flAB);
		myPopupMar.setAnchorView(ibM);

		viewFilm = (ViewFilm)activity.findViewById(R.id.viewFilm);
		viewVolu = (ViewVolume)activity.findViewById(R.id.viewVolume);
		viewBrig = (ViewBright)activity.findViewById(R.id.viewBright);

		viewVolu.setOnFadedOutListener(G.cfgFadeNavi ? fadeOutHdr : null);
		
		isFlagStop = false;
		isSeeking = false;
		touchStat = 0;

		// The result is set to OK at construction, carrying the session and the shortcut flag.
		// errorHdr replaces it with RESULT_CANCELED when playback fails.
		Intent it = new Intent();
		it.putExtra("session", session);
		it.putExtra("isShortcut", isShortcut);
		activity.setResult(Activity.RESULT_OK, it);

		// Marks are restored from the session. The loop checkbox state is only restored when both
		// A and B exist.
		positionA = session.a;
		positionB = session.b;
		positionC1 = session.c1;
		positionC2 = session.c2;
		positionC3 = session.c3;
		myViews.setPositionA(positionA);
		myViews.setPositionB(positionB);
		myViews.setPositionC(1, positionC1);
		myViews.setPositionC(2, positionC2);
		myViews.setPositionC(3, positionC3);
		myViews.setSectionAB(positionA, positionB);
		
		if (positionA >= 0 && positionB >= 0) {
			myViews.setCheckedAB(session.ab);
		}

		String title = session.vid.getTitle(activity);
		myViews.setTitle(title);

		videoView.setVideoURI(session.vid.toUri());
		// A saved position of 0 or less is skipped, so playback starts from the beginning.
		if (session.current > 0) {
			videoView.seekTo(session.current);
		}
	}

	/**
	 * Re-reads settings into each view and re-evaluates G.cfgFadeNavi, attaching or removing the
	 * fade-out listener as the constructor does.
	 */
	public void onChangedConfig() {
		myViews.onChangedConfig();
		viewFilm.onChangedConfig();
		viewVolu.onChangedConfig();
		viewBrig.onChangedConfig();
		viewVolu.setOnFadedOutListener(G.cfgFadeNavi ? fadeOutHdr : null);
	}
	
	public void onRotatedScreen(boolean isLandscape) {
		myViews.onRotatedScreen(isLandscape);
	}

	public void onResume() {
	}

	/**
	 * Two paths. After onPause, only the saved position and play state are restored. On a first
	 * prepare, playback starts and the progress range is set from the duration. Track info is
	 * refreshed in both cases.
	 */
	private MediaPlayer.OnPreparedListener prepHdr = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			debug("onPrepared");

			if (isPaused) {
				isPaused = false;

				videoView.seekTo(pausedPlayPos);
				if (pausedPlayFlg) {
					videoView.start(true);
				}
			} else {
				videoView.start(true);
				myViews.showPauseButton(true);

				int duration = videoView.getDuration();

				myViews.setProgressEnd(duration);
				myViews.setProgressNow(0);
			}

			updateMenuByTrackInfo(mp);
		}
	};

	private MediaPlayer.OnCompletionListener compHdr = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			debug("onCompletion");

			// The replay options in clickHdr consult videoView.isCompleted() after this.
			videoView.onCompleted();

			//再生完了後に一度 start してから pause しておく

			mp.start();
			mp.pause();

			myViews.showPauseButton(false);
		}
	};

	private MediaPlayer.OnErrorListener errorHdr = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			debug("onError what=" + what + " extra=" + extra);

			// Takes what when it is negative, otherwise extra. For example, what=1 and extra=-1003
			// gives -1003 and the connection message, while extra=-1004 falls to the default
			// message.
			int which = (what < 0 ? what : extra);

			int message;
			switch (which) {
			case ERROR_UNKNOWN_HOST:
			case ERROR_CONNECTION_LOST:
			case ERROR_CANNOT_CONNECT:
			case ERROR_NOT_CONNECTED:
				message = R.string.msg_can_not_conn;
				break;
			default:
				message = R.string.msg_can_not_play;
				break;
			}

			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

			// Every error ends the activity with RESULT_CANCELED, replacing the OK result set in
			// the constructor. Returning true marks the error as handled.
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();

			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener buffHdr = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Turns the buffered percent into a position for the secondary progress. A duration of
			// 200000 at 40 percent gives 80000; with no known duration it reports 0.
			int duration = videoView.getDuration();
			int secondary = ((duration > 0) ? (duration * percent / 100) : 0);
			myViews.setSecondary(secondary);
		}
	};

	/**
	 * With G.cfgSeekPrev the video follows the thumb live; otherwise it seeks once on release. In
	 * both cases a target outside an active A-B loop unchecks the loop.
	 */
	private SeekBar.OnSeekBarChangeListener seekHdr = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;

			if (G.cfgSeekMute) {
				setMuteWhileSeeking(true);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (G.cfgSeekPrev) {
					if (isOutOfAB(progress)) {
						myViews.setCheckedAB(false);
					}
					videoView.seekTo(progress);
				}

				myViews.setProgressNow(progress);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (isSeeking) {
				int progress = seekBar.getProgress();

				if (isOutOfAB(progress)) {
					myViews.setCheckedAB(false);
				}

				if (!G.cfgSeekPrev) {
					videoView.seekTo(progress);
				}

				myViews.setProgressNow(progress);

				// Sound returns after the seek only if mute-on-slow is off or the speed is 1000.
				// This keeps a slow-speed mute set by setSpeed in effect.
				if (G.cfgSeekMute && (!G.cfgMuteSlow || currentSpeed == 1000)) {
					setMuteWhileSeeking(false);
				}

				isSeeking = false;
			}
		}
	};

	/**
	 * touchNow is the position when the horizontal swipe began; touchJmp is the latest clamped
	 * target, committed on release.
	 */
	private int touchNow = 0;
	private int touchJmp = 0;

	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener touchHdr = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			// On up or cancel, a horizontal swipe commits touchJmp unless it was already seeked
			// live. It also restores sound under the same speed rule as seekHdr and hides the film
			// icon. Every event is still passed to the gesture detector.
			switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStat = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (touchStat > 0) {
					if (!G.cfgSeekPrev) {
						videoView.seekTo(touchJmp);
					}
					myViews.setProgressNow(touchJmp);

					if (G.cfgSeekMute && (!G.cfgMuteSlow || currentSpeed == 1000)) {
						setMuteWhileSeeking(false);
					}

					if (G.cfgSwipIcon) {
						viewFilm.show(false);
					}
				}
				touchStat = 0;
				break;
			default:
				break;
			}

			return gestureDetector.onTouchEvent(me);
		}
	};

	private GestureDetector.SimpleOnGestureListener gestureHdr = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent me) {
			// Each tap flips the panel. The navigation bar is darkened while the panel is hidden
			// and undarkened while it shows.
			if (myViews.isPanelShown()) {
				myViews.showPanel(false);
				MyUty.darkNavigationBar(activity, true, G.cfgHideNavi);
			} else {
				myViews.showPanel(true);
				MyUty.darkNavigationBar(activity, false, G.cfgHideNavi);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent me) {
			// isPlaying holds the new state, the opposite of the current one, so a long press
			// toggles play and pause.
			boolean isPlaying = !videoView.isPlaying();

			videoView.start(isPlaying);
			myViews.showPauseButton(isPlaying);
		}

		@Override
		public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {
			// The first scroll event fixes the direction for the whole drag. If horizontal motion
			// dominates, seeking starts from the current position, with optional muting and film
			// icon.
			if (touchStat == 0) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					touchNow = videoView.getCurrentPosition();
					touchJmp = touchNow;

					if (G.cfgSeekMute) {
						setMuteWhileSeeking(true);
					}

					if (G.cfgSwipIcon) {
						viewFilm.show(true);
					}

					touchStat = 1;
				} else {
					touchStat = -1;//縦方向はシークしない
				}
			}

			// Distance is measured from the drag's start point, not the last event. Example:
			// density 2, G.cfgSwipSens 10, finger now 100 px left of the start. Then off1 = 100
			// and off2 = 100 / 2 * 10 = 500, so the target is touchNow + 500.
			if (touchStat > 0) {
				float x1 = me1.getX();
				float x2 = me2.getX();

				float off1 = x1 - x2;//>0->前(右へ)　<0->後ろ(左へ)
				int off2 = (int)(off1 / density * G.cfgSwipSens);
				
				int jmp = touchNow + off2;

				// Backward targets are clamped to 0 and, with the loop on, to the earlier A-B
				// point. Forward targets are clamped to the duration and the later point. Example:
				// loop 4000..9000, touchNow 5000 and off2 -2000 give 3000, which is raised to
				// 4000.
				if (off2 < 0) {
					if (jmp < 0) {
						jmp = 0;
					}

					if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
						int ab_a = Math.min(positionA, positionB);

						if (jmp < ab_a) {
							jmp = ab_a;
						}
					}
				} else {
					int total = videoView.getDuration();
					if (jmp > total) {
						jmp = total;
					}

					if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
						int ab_b = Math.max(positionA, positionB);

						if (jmp > ab_b) {
							jmp = ab_b;
						}
					}
				}

				// Views change only when the clamped target changes, so moves held against a limit
				// don't re-seek.
				if (jmp != touchJmp) {
					touchJmp = jmp;

					if (G.cfgSeekPrev) {
						videoView.seekTo(touchJmp);
					}

					myViews.setProgressNow(touchJmp);

					viewFilm.setPhase((int)off1);
				}
			}

			return true;
		}
	};

	/**
	 * View id that clickHdr uses when mediaKey calls it with a null view.
	 */
	private int mediaKeyId = 0;

	/**
	 * The index buttons and the A and B buttons share one pattern: a tap on an unset mark stores
	 * the current position, and a tap on a set mark seeks to it.
	 */
	private View.OnClickListener clickHdr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = (v == null ? mediaKeyId : v.getId());

			switch (viewId) {
			case R.id.buttonIndex1:
			case R.id.buttonC1:
				if (positionC1 < 0) {
					positionC1 = videoView.getCurrentPosition();
					myViews.setPositionC(1, positionC1);
				} else {
					// Jumping outside an active loop unchecks it first. Otherwise runner, which
					// loops back once playback passes the later point, would act on the jump.
					if (isOutOfAB(positionC1)) {
						myViews.setCheckedAB(false);
					}
					videoView.seekTo(positionC1);

					myViews.setProgressNow(positionC1);

					// With G.cfgIxReplay, jumping to an index after the video has completed also
					// restarts playback.
					if (G.cfgIxReplay && videoView.isCompleted()) {
						videoView.start(true);
						myViews.showPauseButton(true);
					}
				}
				break;
			case R.id.buttonIndex2:
			case R.id.buttonC2:
				if (positionC2 < 0) {
					positionC2 = videoView.getCurrentPosition();
					myViews.setPositionC(2, positionC2);
				} else {
					if (isOutOfAB(positionC2)) {
						myViews.setCheckedAB(false);
					}
					videoView.seekTo(positionC2);

					myViews.setProgressNow(positionC2);

					if (G.cfgIxReplay && videoView.isCompleted()) {
						videoView.start(true);
						myViews.showPauseButton(true);
					}
				}
				break;
			case R.id.buttonIndex3:
			case R.id.buttonC3:
				if (positionC3 < 0) {
					positionC3 = videoView.getCurrentPosition();
					myViews.setPositionC(3, positionC3);
				} else {
					if (isOutOfAB(positionC3)) {
						myViews.setCheckedAB(false);
					}
					videoView.seekTo(positionC3);

					myViews.setProgressNow(positionC3);

					if (G.cfgIxReplay && videoView.isCompleted()) {
						videoView.start(true);
						myViews.showPauseButton(true);
					}
				}
				break;
			case R.id.checkBoxAB:
			case R.id.checkBoxEnaAB:
			case R.id.frameLayoutBoxAB:
				// Toggles the loop. Switching it on after completion with G.cfgABReplay restarts
				// playback from the earlier of A and B.
				boolean isAB = myViews.isCheckedAB();
				
				isAB = !isAB;
				myViews.setCheckedAB(isAB);
				
				if (isAB && G.cfgABReplay && videoView.isCompleted()) {
					int replayPos = Math.min(positionA, positionB);
					videoView.seekTo(replayPos);

					myViews.setProgressNow(replayPos);

					videoView.start(true);
					myViews.showPauseButton(true);
				}
				break;
			case R.id.imageButtonPrev:
			case R.id.imageButtonPrevSpot:
				// Goes to 0, or to the loop start when both points exist and the loop is on.
				int prevPos = 0;
				if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
					prevPos = Math.min(positionA, positionB);
				}

				videoView.seekTo(prevPos);

				myViews.setProgressNow(prevPos);
				break;
			case R.id.imageButtonRew:
				int rewPos = videoView.getCurrentPosition();
				// Example: at 6000 while playing, FAST gives 1000. With a checked loop of
				// 4000..9000 that is raised to 4000.
				int timeRew = (videoView.isPlaying() ? FAST : STEP);

				rewPos -= timeRew;
				if (rewPos < 0) {
					rewPos = 0;
				}

				if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
					int ab_a = Math.min(positionA, positionB);

					if (rewPos < ab_a) {
						rewPos = ab_a;
					}
				}

				videoView.seekTo(rewPos);

				myViews.setProgressNow(rewPos);
				break;
			case R.id.imageButtonPlay:
			case R.id.imageButtonPlaySpot:
				boolean isPlaying = !videoView.isPlaying();

				videoView.start(isPlaying);
				myViews.showPauseButton(isPlaying);
				break;
			case R.id.imageButtonFf:
				// Mirrors rewind: steps forward, clamped to the duration and, with the loop on, to
				// the later A-B point.
				int totalFf = videoView.getDuration();
				int ffPos = videoView.getCurrentPosition();
				int timeFf = (videoView.isPlaying() ? FAST : STEP);

				ffPos += timeFf;
				if (ffPos > totalFf) {
					ffPos = totalFf;
				}

				if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
					int ab_b = Math.max(positionA, positionB);

					if (ffPos > ab_b) {
						ffPos = ab_b;
					}
				}

				videoView.seekTo(ffPos);

				myViews.setProgressNow(ffPos);
				break;
			case R.id.imageButtonNext:
				int totalNext = videoView.getDuration();
				// Goes to the end, or to the later A-B point when the loop is active.
				int nextPos = (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB() ? Math.max(positionA, positionB) : totalNext);

				videoView.seekTo(nextPos);

				myViews.setProgressNow(nextPos);
				break;
			case R.id.buttonA:
				// Setting A refreshes the shaded section. If B is already set and G.cfgABAutoOn is
				// on, the loop turns on at once.
				if (positionA < 0) {
					positionA = videoView.getCurrentPosition();
					myViews.setPositionA(positionA);
					myViews.setSectionAB(positionA, positionB);
					
					if (positionB >= 0 && G.cfgABAutoOn) {
						myViews.setCheckedAB(true);
					}
				} else {
					videoView.seekTo(positionA);
					
					myViews.setProgressNow(positionA);
				}
				break;
			case R.id.buttonB:
				if (positionB < 0) {
					positionB = videoView.getCurrentPosition();
					myViews.setPositionB(positionB);
					myViews.setSectionAB(positionA, positionB);
					
					if (positionA >= 0 && G.cfgABAutoOn) {
						myViews.setCheckedAB(true);
					}
				} else {
					videoView.seekTo(positionB);
					
					myViews.setProgressNow(positionB);
				}
				break;
			case R.id.imageButtonMark:
				// Stores the A-B range as a scene with a below b, whatever order the points were
				// set in. An identical stored scene is reported instead of added again. The
				// database is opened per tap and closed afterwards.
				if (positionA >= 0 && positionB >= 0) {
					MyDb.Scene scene = new MyDb.Scene();
					scene.vid = session.vid;
					scene.a = Math.min(positionA, positionB);
					scene.b = Math.max(positionA, positionB);

					MyDb db = new MyDb(activity);
					if (db.isScene(activity, scene)) {
						toast(R.string.msg_already_added);
					} else {
						if (db.insertScene(scene)) {
							toast(R.string.msg_added);
						}
					}
					db.closeDb();
				}
				break;
				
			// Saves the session before finishing so the OK result carries the latest marks.
			case R.id.linearLayoutTitleText:
				onBackPressed();
				activity.finish();
				break;
			case R.id.imageViewMute:
				viewVolu.toggleMute();
				break;
			case R.id.imageViewVolDec:
				viewVolu.adjustVolume(-1);
				break;
			case R.id.imageViewVolInc:
				viewVolu.adjustVolume(+1);
				break;
			case R.id.imageViewBriHalf:
				viewBrig.adjustBrightness();
				break;
			case R.id.imageViewOF:
				((ActivityPlay)activity).showPopupMenu(v);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Mark positions; -1 means unset, and each >= 0 test relies on that. These initialisers run
	 * before the constructor body, which then overwrites them from the session.
	 */
	private int positionA = -1;
	private int positionB = -1;
	private int positionC1 = -1;
	private int positionC2 = -1;
	private int positionC3 = -1;

	private View.OnLongClickListener longHdr = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The first switch finds the pressed mark's position so the edit popup opens only for
			// set marks. All five mark buttons still consume the long press.
			int viewId = v.getId();
			int position = -1;

			switch (viewId) {
			case R.id.buttonC1: position = positionC1; break;
			case R.id.buttonC2: position = positionC2; break;
			case R.id.buttonC3: position = positionC3; break;
			case R.id.buttonA: position = positionA; break;
			case R.id.buttonB: position = positionB; break;
			default: break;
			}

			switch (viewId) {
			case R.id.buttonC1:
			case R.id.buttonC2:
			case R.id.buttonC3:
			case R.id.buttonA:
			case R.id.buttonB:
				if (position >= 0) {
					myPopupPos.showAt(MyPopup.HORIZONTAL, v, 0);
				}
				return true;
			case R.id.linearLayoutTitleText:
				onBackPressed();
				afterTaste();
				return true;
			case R.id.imageButtonRew:
				// While playing, the long press isn't consumed and no FAST jump is made here.
				// While paused it moves FAST instead of STEP.
				if (videoView.isPlaying()) {
					return false;
				}
				int rewPos = videoView.getCurrentPosition();

				rewPos -= FAST;
				if (rewPos < 0) {
					rewPos = 0;
				}

				if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
					int ab_a = Math.min(positionA, positionB);

					if (rewPos < ab_a) {
						rewPos = ab_a;
					}
				}

				videoView.seekTo(rewPos);

				myViews.setProgressNow(rewPos);

				return true;
			case R.id.imageButtonPlaySpot:
				if (videoView.canSetPlaybackSpeed()) {
					// The popup's last argument marks the current speed as a bit: 1 << index, so
					// speed 500 has index 2 and gives 4. In landscape with G.cfgHotRotat, the spot
					// button's popup opens on the side chosen by G.cfgHotRight.
					int index = getCurrentSpeedId();

					int side = MyPopup.HORIZONTAL;
					if (G.cfgHotRotat && MyUty.isLandscape(activity)) {
						side = G.cfgHotRight ? MyPopup.RIGHT_SIDE : MyPopup.LEFT_SIDE;
					}

					myPopupSpe.showAt(side, v, (1 << index));
				}
				return true;
			case R.id.imageButtonPlay:
				if (videoView.canSetPlaybackSpeed()) {
					int index = getCurrentSpeedId();

					myPopupSpe.showAt(MyPopup.HORIZONTAL, v, (1 << index));
				}
				return true;
			case R.id.imageButtonFf:
				if (videoView.isPlaying()) {
					return false;
				}
				int total = videoView.getDuration();
				int ffPos = videoView.getCurrentPosition();

				ffPos += FAST;
				if (ffPos > total) {
					ffPos = total;
				}

				if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
					int ab_b = Math.max(positionA, positionB);

					if (ffPos > ab_b) {
						ffPos = ab_b;
					}
				}

				videoView.seekTo(ffPos);

				myViews.setProgressNow(ffPos);

				return true;
			case R.id.frameLayoutDiffAB:
				// Passes 2 when stop-at-end is set, otherwise 1 when both points exist, otherwise
				// 3.
				myPopupFin.showAt(MyPopup.HORIZONTAL, v, (isFlagStop ? 2 : positionA >= 0 && positionB >= 0 ? 1 : 3));
				return true;
			case R.id.imageButtonMark:
				// Looks up whether the current A-B scene is already stored so the popup can show
				// that state. Nothing opens unless both points are set.
				if (positionA >= 0 && positionB >= 0) {
					MyDb.Scene scene = new MyDb.Scene();
					scene.vid = session.vid;
					scene.a = Math.min(positionA, positionB);
					scene.b = Math.max(positionA, positionB);

					int state;
					MyDb db = new MyDb(activity);
					if (db.isScene(activity, scene)) {
						state = 2; //[x]マーク
					} else {
						state = 1; //[ ]マーク
					}
					db.closeDb();

					myPopupMar.showAt(MyPopup.HORIZONTAL, v, state);
				}
				return true;
			default:
				break;
			}

			return false;
		}
	};

	/**
	 * Builds a new session from the live state without touching the stored one, unlike
	 * onBackPressed, which writes into it.
	 */
	public MyDb.Session getSession() {
		int pos = videoView.getCurrentPosition();
		
		MyDb.Session sess = new MyDb.Session();
		sess.vid = session.vid;
		sess.ab = myViews.isCheckedAB();
		sess.a = positionA;
		sess.b = positionB;
		sess.c1 = positionC1;
		sess.c2 = positionC2;
		sess.c3 = positionC3;
		sess.current = pos;
		
		return sess;
	}

	/**
	 * Pauses only when playing, keeping the play button in step.
	 */
	public void pauseIfPlaying() {
		if (videoView.isPlaying()) {
			videoView.start(false);
			myViews.showPauseButton(false);
		}
	}

	public void setAspectRatio(int ratioW, int ratioH) {
		videoView.setAspectRatio(ratioW, ratioH);
	}

	public void setMute(boolean mute) {
		viewVolu.setMute(mute);
	}

	public boolean isMuted() {
		return viewVolu.isMuted();
	}

	public boolean setLoop(boolean loop) {
		return videoView.setLoop(loop);
	}

	public void adjustVolume(int direction) {
		viewVolu.adjustVolume(direction);
	}


	/**
	 * Clears A and B, first unchecking the loop and its section if either was set. The indexes are
	 * cleared only when asked. Only marks that were set are pushed to the views.
	 */
	public void clearAllInputs(boolean isAlsoIndexes) {
		if (positionA >= 0 || positionB >= 0) {
			myViews.setCheckedAB(false);
			myViews.setSectionAB(-1, -1);
		}

		if (positionA >= 0) {
			positionA = -1;
			myViews.setPositionA(positionA);
		}
		if (positionB >= 0) {
			positionB = -1;
			myViews.setPositionB(positionB);
		}
		if (isAlsoIndexes) {
			if (positionC1 >= 0) {
				positionC1 = -1;
				myViews.setPositionC(1, positionC1);
			}
			if (positionC2 >= 0) {
				positionC2 = -1;
				myViews.setPositionC(2, positionC2);
			}
			if (positionC3 >= 0) {
				positionC3 = -1;
				myViews.setPositionC(3, positionC3);
			}
		}
	}

	/**
	 * Sets a mark from outside, as popupPosHdr's item 2 does. Setting A or B behaves like the
	 * first tap on those buttons, including turning the loop on automatically.
	 */
	public void changePosition(int viewId, int position) {
		switch (viewId) {
		case R.id.buttonC1:
			positionC1 = position;
			myViews.setPositionC(1, positionC1);
			break;
		case R.id.buttonC2:
			positionC2 = position;
			myViews.setPositionC(2, positionC2);
			break;
		case R.id.buttonC3:
			positionC3 = position;
			myViews.setPositionC(3, positionC3);
			break;
		case R.id.buttonA:
			positionA = position;
			myViews.setPositionA(positionA);
			myViews.setSectionAB(positionA, positionB);
			
			if (positionB >= 0 && G.cfgABAutoOn) {
				myViews.setCheckedAB(true);
			}
			break;
		case R.id.buttonB:
			positionB = position;
			myViews.setPositionB(positionB);
			myViews.setSectionAB(positionA, positionB);
			
			if (positionA >= 0 && G.cfgABAutoOn) {
				myViews.setCheckedAB(true);
			}
			break;
		default: break;
		}
		
	}
	
	/**
	 * Items of the position popup: 0 clears the mark, 1 opens the adjust dialog, 2 moves the mark
	 * to the current position.
	 */
	private MyPopup.OnItemClickListener popupPosHdr = new MyPopup.OnItemClickListener() {
		@Override
		public void onItemClick(int viewId, int itemNo) {
			switch (itemNo) {
			case 0:
				clearPosition(viewId);
				break;
			case 1:
				adjustPosition(viewId);
				break;
			case 2:
				int pos = videoView.getCurrentPosition();
				changePosition(viewId, pos);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Items map to speed values in the same order getCurrentSpeedId uses, so both must change
	 * together. Any other item does nothing.
	 */
	private MyPopup.OnItemClickListener popupSpeedHdr = new MyPopup.OnItemClickListener() {
		@Override
		public void onItemClick(int viewId, int itemNo) {
			switch (itemNo) {
			case 0:
				setSpeed(100);
				break;
			case 1:
				setSpeed(250);
				break;
			case 2:
				setSpeed(500);
				break;
			case 3:
				setSpeed(750);
				break;
			case 4:
				setSpeed(1000);
				break;
			case 5:
				setSpeed(2000);
				break;
			}
		}
	};

	private MyPopup.OnItemClickListener popupFinishHdr = new MyPopup.OnItemClickListener() {
		@Override
		public void onItemClick(int viewId, int itemNo) {
			// Item 0 keeps looping and item 1 stops at the end. Other items leave the flag
			// unchanged but still refresh the view.
			switch (itemNo) {
			case 0:
				isFlagStop = false;
				break;
			case 1:
				isFlagStop = true;
				break;
			}

			myViews.setFlagStop(isFlagStop);
		}
	};
	
	private MyPopup.OnItemClickListener popupMarkHdr = new MyPopup.OnItemClickListener() {
		@Override
		public void onItemClick(int viewId, int itemNo) {
			// Item 0 removes the stored scene. Item 1 adds it and, once the insert succeeds,
			// clears A and B but not the indexes.
			if (positionA >= 0 && positionB >= 0) {
				MyDb.Scene scene = new MyDb.Scene();
				scene.vid = session.vid;
				scene.a = Math.min(positionA, positionB);
				scene.b = Math.max(positionA, positionB);

				MyDb db = new MyDb(activity);
				switch (itemNo) {
				case 0:
					if (db.isScene(activity, scene)) {
						db.deleteScene(scene);
						toast(R.string.msg_removed);
					} else {
						toast(R.string.msg_not_exists);
					}
					break;
				case 1:
					if (db.isScene(activity, scene)) {
						toast(R.string.msg_already_added);
					} else {
						if (db.insertScene(scene)) {
							clearAllInputs(false);
							toast(R.string.msg_added);
						}
					}
					break;
				}
				db.closeDb();
			}
		}
	};

	private MyFadeOut.OnFadedOutListener fadeOutHdr = new MyFadeOut.OnFadedOutListener() {
		@Override
		public void onFadedOut() {
			// After the volume view fades, the navigation bar is darkened only when the panel is
			// hidden, matching the tap-to-hide state.
			if (!myViews.isPanelShown()) {
				MyUty.darkNavigationBar(activity, true, G.cfgHideNavi);
			}
		}
	};
	
	private void clearPosition(int viewId) {
		switch (viewId) {
		case R.id.buttonC1:
			positionC1 = -1;
			myViews.setPositionC(1, positionC1);
			break;
		case R.id.buttonC2:
			positionC2 = -1;
			myViews.setPositionC(2, positionC2);
			break;
		case R.id.buttonC3:
			positionC3 = -1;
			myViews.setPositionC(3, positionC3);
			break;
		case R.id.buttonA:
			positionA = -1;
			myViews.setPositionA(positionA);

			myViews.setSectionAB(positionA, positionB);
			myViews.setCheckedAB(false);
			break;
		case R.id.buttonB:
			positionB = -1;
			myViews.setPositionB(positionB);

			myViews.setSectionAB(positionA, positionB);
			myViews.setCheckedAB(false);
			break;
		default: break;
		}
	}

	private void adjustPosition(int viewId) {
		String posName;
		int position, colorId;
		switch (viewId) {
		case R.id.buttonC1:
			posName = "#1";
			position = positionC1;
			colorId = R.color.zone_c1;
			break;
		case R.id.buttonC2:
			posName = "#2";
			position = positionC2;
			colorId = R.color.zone_c2;
			break;
		case R.id.buttonC3:
			posName = "#3";
			position = positionC3;
			colorId = R.color.zone_c3;
			break;
		case R.id.buttonA:
			posName = "A";
			position = positionA;
			colorId = R.color.zone_ab;
			break;
		case R.id.buttonB:
			posName = "B";
			position = positionB;
			colorId = R.color.zone_ab;
			break;
		default: return;
		}

		// Nothing is shown for an unset mark. The adjust dialog receives the mark's id, name, colour
		// and position.
		if (position >= 0) {
			int textColor = MyUty.getColor(activity, colorId);
			Bundle bundle = new Bundle();
			bundle.putInt("posId", viewId);
			bundle.putString("posName", posName);
			bundle.putInt("textColor", textColor);
			bundle.putInt("position", position);
			activity.showDialog(ActivityPlay.DIALOG_ADJ, bundle);
		}
	}

	/**
	 * True only when the loop is active and progress lies outside [min(A,B), max(A,B)]. For
	 * example, A=9000, B=4000 and progress 3000 give true.
	 */
	private boolean isOutOfAB(int progress) {
		if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
			int regionA = Math.min(positionA, positionB);
			int regionB = Math.max(positionA, positionB);
			if (progress < regionA || progress > regionB) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each call checks the loop. Once playback passes the later point, it either ends the activity
	 * (stop flag set) or seeks back to the earlier point; at 9100 with a loop of 4000..9000 it
	 * seeks to and shows 4000. The bar is updated only when no drag or swipe owns it.
	 */
	public void runner() {
		if (inPreviewMode) {
			return;
		}

		int progress = videoView.getCurrentPosition();

		if (positionA >= 0 && positionB >= 0 && myViews.isCheckedAB()) {
			int regionB = Math.max(positionA, positionB);
			if (progress > regionB) {

				if (isFlagStop) {
					onBackPressed();
					afterTaste();
				} else {
					progress = Math.min(positionA, positionB);
					videoView.seekTo(progress);
				}
			}
		}

		if (!isSeeking && touchStat <= 0) {
			myViews.setProgressNow(progress);
		}
	}

	private void afterTaste() {
		// Values 5 and 8 hide the panel and finish with the matching fade animation pair. Any
		// other value finishes with the default transition.
		switch (G.cfgAftTaste) {
		case 5:
			myViews.gonePanel();
			activity.finish();
			activity.overridePendingTransition(R.anim.fade_in5, R.anim.fade_out5);
			break;
		case 8:
			myViews.gonePanel();
			activity.finish();
			activity.overridePendingTransition(R.anim.fade_in8, R.anim.fade_out8);
			break;
		default:
			activity.finish();
			break;
		}
	}

	/**
	 * Null when fewer than two audio tracks were found or track info was never read.
	 */
	public ArrayList<Track> getAudioTracks() {
		return arrayTrack;
	}

	public boolean selectTrack(int streamNo) {
		return videoView.selectTrack(streamNo);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateMenuByTrackInfo(MediaPlayer mp) {
		// Lists audio tracks, keeping each one's index in the full track array as streamNo. If
		// getTrackInfo throws, the previous list stays. With fewer than two audio tracks the list
		// becomes null, and the options menu is rebuilt in both cases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			MediaPlayer.TrackInfo[] tis = null;
			try {
				tis = mp.getTrackInfo();
			}
			catch (Exception e) {
				return;
			}

			if (tis != null) {
				if (arrayTrack == null) {
					arrayTrack = new ArrayList<Track>();
				} else {
					arrayTrack.clear();
				}

				for (int i = 0; i < tis.length; i++) {
					int kind = tis[i].getTrackType();
					if (kind == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						Track trackInfo = new Track();
						trackInfo.streamNo = i;
						trackInfo.lang = tis[i].getLanguage();
						arrayTrack.add(trackInfo);
					}
				}

				if (arrayTrack.size() < 2) {
					arrayTrack.clear();
					arrayTrack = null;
				}

				activity.invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Inverse of popupSpeedHdr's mapping; any other speed gives -1.
	 */
	private int getCurrentSpeedId() {
		int index;
		switch (currentSpeed) {
		case 100: index = 0; break;
		case 250: index = 1; break;
		case 500: index = 2; break;
		case 750: index = 3; break;
		case 1000: index = 4; break;
		case 2000: index = 5; break;
		default: index = -1; break;
		}
		return index;
	}

	private void setSpeed(int value) {
		// currentSpeed changes only if the view accepts the speed. With G.cfgMuteSlow, any speed
		// but 1000 sets the volume to 0; otherwise the volume goes back to 1.
		boolean done = videoView.setPlaybackSpeed(value);
		if (done) {
			currentSpeed = value;

			float audioVolume = 1.0f;
			if (G.cfgMuteSlow) {
				audioVolume = (currentSpeed == 1000 ? 1.0f : 0.0f);
			}

			videoView.setVolume4Mute(audioVolume);
		}
	}

	/**
	 * Writes the live position, loop flag and all marks into the session object this player holds.
	 */
	public void onBackPressed() {
		session.current = videoView.getCurrentPosition();
		session.ab = myViews.isCheckedAB();
		session.a = positionA;
		session.b = positionB;
		session.c1 = positionC1;
		session.c2 = positionC2;
		session.c3 = positionC3;
	}

	/**
	 * Records position and play state for prepHdr; playback is stopped here only if it was
	 * running.
	 */
	public void onPause() {
		isPaused = true;
		pausedPlayPos = videoView.getCurrentPosition();
		pausedPlayFlg = videoView.isPlaying();

		if (pausedPlayFlg) {
			videoView.start(false);
		}
	}

	/**
	 * Must come before changePreview and afterPreviewMode. It saves position and play state, stops
	 * playback and seeks to the requested frame.
	 */
	public void beforePreviewMode(int position) {
		inPreviewMode = true;

		savedPlayPos = videoView.getCurrentPosition();
		savedPlayFlg = videoView.isPlaying();

		if (savedPlayFlg) {
			videoView.start(false);
		}

		videoView.seekTo(position);
	}

	/**
	 * Clamps the request into [0, duration] and returns the value used. With a duration of 60000,
	 * a request for 70000 seeks to and returns 60000.
	 */
	public int changePreview(int orgPos) {
		int duration = videoView.getDuration();

		if (orgPos < 0) {
			orgPos = 0;
		} else if (orgPos > duration) {
			orgPos = duration;
		}

		videoView.seekTo(orgPos);

		return orgPos;
	}

	/**
	 * Lets runner act again and restores the saved position, restarting only if playback was
	 * running before the preview.
	 */
	public void afterPreviewMode() {
		inPreviewMode = false;

		videoView.seekTo(savedPlayPos);

		if (savedPlayFlg) {
			videoView.start(true);
		}
	}

	/**
	 * Sets volume 0 while on and 1 when off, through the same setVolume4Mute path setSpeed uses.
	 */
	private void setMuteWhileSeeking(boolean on) {
		float audioVolume = (on ? 0.0f : 1.0f);
		videoView.setVolume4Mute(audioVolume);
	}

	/**
	 * Routes a media key through clickHdr. The id is stored first because clickHdr reads
	 * mediaKeyId when its view is null.
	 */
	public void mediaKey(int viewId) {
		mediaKeyId = viewId;
		clickHdr.onClick(null);
	}
	
	private void toast(int message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Empty, so debug messages are discarded.
	 */
	private void debug(String msg) {
	}
}
