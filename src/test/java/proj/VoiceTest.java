/*
 * Checks XFMediaRecorder's static record and play calls under Robolectric. A MediaRecorder shadow
 * logs each start and stop and can make stop fail. ShadowMediaPlayer reports a fixed clip length
 * and hands each new player's shadow to the test. The single test goes through recording,
 * including a double start, a double stop and a failing stop, then playback that completes, is
 * stopped, or is replaced by a newer play.
 */
package proj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;

import proj.core.XFMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.LoggedRecorder.class)
public class VoiceTest {
	/** The recorder shadow, logging start and stop. */
	@Implements(MediaRecorder.class)
	public static class LoggedRecorder extends ShadowMediaRecorder {
		/**
		 * Kept across calls and never cleared, so the assertions compare the whole history of this
		 * one test.
		 */
		static final List<String> calls = new ArrayList<>();
		static LoggedRecorder last;
		/**
		 * Read by stop(); the test turns it on for one stop only.
		 */
		static boolean noData; // stop before any audio came in fails, as on a device

		@Implementation
		protected void start() {
			calls.add("start");
			last = this;
			super.start();
		}

		@Implementation
		protected void stop() {
			calls.add("stop");
			if (noData)
				throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	@Test
	public void recordsAmrFromTheMicThenPlaysARecordingUntilDone() throws Exception {
		String files = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/";
		// Recordings go to the app's files directory with a trailing separator.
		assertEquals(files, XFMediaRecorder.REC_AUDIO_PATH);
		XFMediaRecorder.startRecord(0);
		XFMediaRecorder.startRecord(0); // stops the running one first
		LoggedRecorder r = LoggedRecorder.last;
		assertEquals(MediaRecorder.AudioSource.MIC, r.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, r.getOutputFormat());
		assertEquals(1, r.getAudioChannels());
		assertEquals(8000, r.getAudioSamplingRate());
		assertEquals(files + "temp.amr", r.getOutputPath());
		XFMediaRecorder.stopRecord(0);
		XFMediaRecorder.stopRecord(0); // nothing running
		// Start, stop, start, stop: the second start stopped the first recorder, and the second
		// stopRecord called nothing.
		assertEquals(Arrays.asList("start", "stop", "start", "stop"), LoggedRecorder.calls);
		XFMediaRecorder.startRecord(0);
		LoggedRecorder.noData = true;
		XFMediaRecorder.stopRecord(0); // stopped at once: no crash, and recording can start again
		LoggedRecorder.noData = false;
		XFMediaRecorder.startRecord(0);
		XFMediaRecorder.stopRecord(0);
		// After the failing stop, recording starts and stops again as usual.
		assertEquals(Arrays.asList("start", "stop", "start", "stop", "start", "stop", "start", "stop"), LoggedRecorder.calls);

		Files.write(Paths.get(files + "temp.amr"), "#!AMR\n".getBytes());
		// Each clip reports an 800 ms length and no preparation delay, so playback starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		XFMediaRecorder.playRecord("temp.amr");
		assertEquals(State.STARTED, players.get(0).getState());
		// Moving the clock 1 s passes the 800 ms clip, so the player completes by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		XFMediaRecorder.stopPlayRecord(0); // done playing: nothing to stop
		assertEquals(State.PLAYBACK_COMPLETED, players.get(0).getState());
		XFMediaRecorder.playRecord("temp.amr");
		XFMediaRecorder.stopPlayRecord(0);
		assertEquals(State.STOPPED, players.get(1).getState());
		XFMediaRecorder.playRecord("temp.amr");
		XFMediaRecorder.playRecord("temp.amr"); // while the clip still plays: the old player is let go
		// The second play released the still-playing player. The stopped player from before had
		// also reached END by now.
		assertEquals(State.END, players.get(1).getState());
		assertEquals(State.END, players.get(2).getState());
		XFMediaRecorder.stopPlayRecord(0);
		assertEquals(State.STOPPED, players.get(3).getState());
	}
}
