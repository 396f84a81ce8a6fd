/*
 * Drives each DemoPlayer job end to end. Every test starts a fresh App, sends calls through the
 * bridge as the web side would, and moves Robolectric's clock with advance or clicks. It then
 * checks the plugin's log, its ExoPlayer read by reflection, and the click sounds counted on its
 * SoundPool. The log comes back through readLog, lines strips its clock columns, and positions
 * parses the position samples from it. Timing checks rest on a base tempo of 88 bpm, whose beat
 * length BEAT holds.
 */
package com.zenvinix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each DemoPlayer job, called through the bridge of the app that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class DemoPlayerPluginTest {
    /**
     * One beat at 88 bpm in ms, about 681.8, so beat 4 falls near 2727 ms; setTempo's expected
     * speeds are the asked bpm over 88, so 110 gives 1.25.
     */
    private static final double BEAT = 60000 / 88.0;
    /**
     * The size the plugin's cached copy must report, read from the asset in the source tree; the
     * relative path resolves against the test's working directory.
     */
    private static final long DEMO_BYTES = new File("src/main/assets/public/samples/demo/soul-varied.m4a").length();

    private App app;

    @Before
    public void start() {
        // A fresh activity per test, so no player, count-in or log carries over from an earlier
        // test.
        app = new App();
    }

    @After
    public void end() throws Exception {
        // Closing destroys the activity so the plugin releases its player before the next test
        // builds its own.
        app.close();
    }

    /** The log's lines without their clock columns. */
    private List<String> lines() throws Exception {
        final List<String> lines = new ArrayList<>();
        for (final String line : app.log().split("\n")) {
            // Keeps what follows the first "s  ", the end of the clock columns.
            lines.add(line.substring(line.indexOf("s  ") + 3));
        }
        return lines;
    }

    private List<Double> positions() throws Exception {
        final List<Double> positions = new ArrayList<>();
        for (final String line : lines()) {
            // Only samples taken while playing count, so a paused player adds none; the second
            // word is the position in seconds.
            if (line.matches("position \\S+ playing true")) positions.add(Double.parseDouble(line.split(" ")[1]));
        }
        return positions;
    }

    /** Each click sounds just after the boundary of the next beat, the accent on every fourth. */
    private static void assertOnBeats(final List<App.Click> clicks, final int firstBeat, final int lastBeat) {
        assertEquals(clicks.toString(), lastBeat - firstBeat + 1, clicks.size());
        for (int i = 0; i < clicks.size(); i++) {
            final int beat = firstBeat + i;
            // How far past the beat's boundary the media was when the click was seen; for beat 2
            // at 1363.6 ms, a position of 1380 gives 16.4, inside -5 to 45.
            final double late = clicks.get(i).position() - beat * BEAT;
            assertTrue(clicks.toString(), late >= -5 && late < 45);
            // Beats 0, 4 and 8 carry the accent, so a run from beat 0 to 4 expects accents at both
            // ends.
            assertEquals(clicks.toString(), beat % 4 == 0, clicks.get(i).accent());
        }
    }

    private void play(final String options) throws Exception {
        app.call("play", options);
        // Waits in real time for ExoPlayer to load, since later clock steps assume playback has
        // begun.
        app.awaitReady();
    }

    @Test
    public void preloadCopiesTheBundledDemo() throws Exception {
        app.call("preload", "{}");
        final String log = app.log();
        assertTrue(log.contains("loaded from bundled asset public/samples/demo/soul-varied.m4a"));
        assertTrue(log.contains("/soul-varied-r31.m4a bytes " + DEMO_BYTES));
    }

    @Test
    public void playSamplesThePositionAndTheLoadUntilTheEnd() throws Exception {
        play("{\"loop\":false,\"click\":false}");
        app.advance(3000);
        // A second play while playing must only log that it was ignored, not restart from zero.
        app.call("play", "{}");
        app.advance(3500);
        final List<String> lines = lines();
        assertTrue(lines.contains("exoplayer ready, buffer holds the whole file, usage music, wake lock on"));
        assertTrue(lines.contains("started bytes " + DEMO_BYTES + " loop false click false"));
        assertTrue(lines.indexOf("state buffering") < lines.indexOf("state ready"));
        assertTrue(lines.contains("already playing, start ignored"));
        final List<Double> positions = positions();
        assertTrue(positions.toString(), positions.size() >= 5);
        // Samples come once a second of media time, so the first five sit at 1 to 5 s within 50
        // ms.
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1.0, positions.get(i), 0.05);
        }
        final int fifth = lines.indexOf(String.format("position %.2f playing true", positions.get(4)));
        // The load line follows the position sample, and at this point it still shows no cpu
        // figure.
        assertTrue(lines.get(fifth + 1).matches("cpu n/a pss \\d+ kb"));
        // 6.5 s of clock passes the demo's end at 6.00 s, so completion must be logged.
        assertTrue(lines.contains("completed"));
    }

    @Test
    public void clickFollowsTheBeatsStopsAndRestartsOnTheNextBeat() throws Exception {
        play("{\"click\":true}");
        // 3000 ms of media covers beats 0 to 4, as beat 5 begins near 3409 ms.
        assertOnBeats(app.clicks(3000), 0, 4);
        app.call("setClick", "{\"on\":false}");
        assertTrue(app.clicks(1000).isEmpty());
        // Mid beat 5, the next click is beat 6's.
        app.call("setClick", "{\"on\":true}");
        // From about 4000 to 5000 ms, beats 6 (4091) and 7 (4773) fall inside, beat 5's click
        // being skipped.
        assertOnBeats(app.clicks(1000), 6, 7);
    }

    @Test
    public void destroyReleasesThePlayerSoANewActivityPlaysAgain() throws Exception {
        play("{\"click\":true}");
        final ExoPlayer first = app.player();
        app.close();
        assertTrue(first.isReleased());
        app = new App();
        assertTrue(app.call("play", "{}").getBoolean("success"));
        app.awaitReady();
        assertTrue(app.player().isPlaying());
    }

    @Test
    public void setLoopRepeatsTheDemoAndTheClickFollowsTheSeam() throws Exception {
        play("{\"loop\":false,\"click\":true}");
        app.call("setLoop", "{\"loop\":true}");
        // Runs to 5.9 s, just before the seam at 6.00 s.
        app.advance(5900);
        // Across the seam the position wraps to 0 and reaches about 1.4 s, so beats 0, 1 and 2
        // click again from the top.
        assertOnBeats(app.clicks(1500), 0, 2);
        // Asking for the loop it already has must log nothing; the count of "loop true" below
        // proves it.
        app.call("setLoop", "{\"loop\":true}");
        // ExoPlayer's thread lags over a seam and buffers through the next poll: the click goes on.
        // Whether the next round is ready at once depends on real time, so this tries three seams.
        for (int seam = 0; seam < 3 && app.player().getPlaybackState() != Player.STATE_BUFFERING; seam++) {
            // Brings the position to about 5950 ms, 50 ms before the seam; a negative span does
            // nothing, as advance's loop does not run.
            app.advance(5950 - app.player().getCurrentPosition());
            // Moves only the main clock 100 ms before the other loopers run, so the playback
            // thread falls behind the seam.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            App.idle();
        }
        final int plain = app.played("click-r31.wav");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        app.awaitReady();
        app.advance(1500);
        // Plain clicks must keep sounding after the buffering seam, not stall.
        assertTrue(app.played("click-r31.wav") > plain);
        final List<String> lines = lines();
        assertTrue(lines.toString(), lines.contains("discontinuity auto from 6.00 to 0.00"));
        assertTrue(lines.contains("loop"));
        assertTrue(lines.contains("click follows loop"));
        assertEquals(1, lines.stream().filter("loop true"::equals).count());
    }

    @Test
    public void soundTestPlaysWithLoopOn() throws Exception {
        app.call("soundTest", "{}");
        app.awaitReady();
        assertTrue(app.player().isPlaying());
        // A sound test sets ExoPlayer to repeat the one item rather than playing it once.
        assertEquals(Player.REPEAT_MODE_ONE, app.player().getRepeatMode());
        assertTrue(lines().contains("started bytes " + DEMO_BYTES + " loop true click false"));
    }

    @Test
    public void pauseHoldsThePositionAndPlayGoesOnFromThere() throws Exception {
        play("{}");
        app.advance(2000);
        app.call("pause", "{}");
        final long at = app.player().getCurrentPosition();
        // The sample count at the pause, which must not grow while paused.
        final int samples = positions().size();
        app.advance(2000);
        assertFalse(app.player().isPlaying());
        assertEquals(at, app.player().getCurrentPosition());
        assertEquals(samples, positions().size());
        assertTrue(lines().contains("paused"));
        app.call("play", "{}");
        app.advance(1000);
        // Resuming goes on from the held position: 1000 ms later it reads at plus 1000, within 30
        // ms.
        assertEquals(at + 1000, app.player().getCurrentPosition(), 30);
    }

    @Test
    public void stopPausesAtZero() throws Exception {
        play("{}");
        app.advance(2000);
        app.call("stop", "{}");
        app.advance(100);
        assertFalse(app.player().isPlaying());
        assertEquals(0, app.player().getCurrentPosition());
        assertTrue(lines().contains("stopped at 0"));
    }

    @Test
    public void setLevelHoldsTheVolumeToOneAndLogsTheLevelAsked() throws Exception {
        play("{}");
        app.call("setLevel", "{\"level\":1.5}");
        // A level of 1.5 is held to a volume of 1.0, though the log keeps the 1.50 asked for.
        assertEquals(1.0f, app.player().getVolume(), 0);
        app.call("setLevel", "{\"level\":0.25}");
        assertEquals(0.25f, app.player().getVolume(), 0);
        assertTrue(lines().containsAll(Arrays.asList("level 1.50", "level 0.25")));
    }

    @Test
    public void setTempoChangesTheSpeedAndTheClickKeepsToTheMusic() throws Exception {
        play("{\"click\":true}");
        app.call("setTempo", "{\"bpm\":110}");
        assertEquals(1.25f, app.player().getPlaybackParameters().speed, 0);
        assertEquals(1.0f, app.player().getPlaybackParameters().pitch, 0);
        // 2000 ms at 1.25 play 2500 ms of the demo: beats 0 to 3, still on the music's beats.
        assertOnBeats(app.clicks(2000), 0, 3);
        assertEquals(2500, app.player().getCurrentPosition(), 30);
        app.call("setTempo", "{\"bpm\":200}");
        // 200 bpm would be about 2.27 times 88; the speed is held to 1.5.
        assertEquals(1.5f, app.player().getPlaybackParameters().speed, 0);
        assertTrue(lines().containsAll(Arrays.asList("tempo 110.0 speed 1.250", "tempo 200.0 speed 1.500")));
    }

    @Test
    public void holdWakeHoldsAndReleasesAPartialWakeLock() throws Exception {
        app.call("holdWake", "{\"on\":true}");
        // The latest wake lock created, read through Robolectric's power manager shadow.
        final PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        app.call("holdWake", "{\"on\":false}");
        assertFalse(wake.isHeld());
        assertTrue(lines().containsAll(Arrays.asList("wake lock held for the studio engine", "wake lock released")));
    }

    @Test
    public void sampleLoadHasNoCpuFigureUntilItHasABaseline() throws Exception {
        app.call("sampleLoad", "{}");
        app.advance(1000);
        app.call("sampleLoad", "{}");
        final List<String> lines = lines();
        // The first sample has no baseline, so its cpu is n/a; the second, 1000 ms later, gives a
        // percentage.
        assertTrue(lines.get(lines.size() - 2).matches("cpu n/a pss \\d+ kb"));
        assertTrue(lines.get(lines.size() - 1).matches("cpu \\d+% pss \\d+ kb"));
    }

    @Test
    public void playCountsInWhenSetCountInTurnedItOnUnlessItsOwnOptionSaysNo() throws Exception {
        app.call("setCountIn", "{\"on\":true}");
        // The call's own countIn false wins over the on state that setCountIn left.
        app.call("play", "{\"countIn\":false}");
        app.call("stop", "{}");
        assertFalse(lines().contains("count-in one bar, then the demo"));
        // Without the option, the setCountIn state applies and the bar is counted in.
        app.call("play", "{}");
        assertTrue(lines().contains("count-in one bar, then the demo"));
    }

    @Test
    public void countInIsFourBeatsAndTheDemoStartsOnTheFifth() throws Exception {
        final long start = SystemClock.uptimeMillis();
        app.call("play", "{\"countIn\":true}");
        // The accent sounds at once, the other three a beat apart.
        assertEquals(1, app.played("click-accent-r31.wav"));
        // 2700 ms ends before the fourth beat boundary at about 2727 ms, so only the three plain
        // clicks fall within it.
        final List<App.Click> clicks = app.clicks(2700);
        assertEquals(clicks.toString(), 3, clicks.size());
        for (int i = 0; i < 3; i++) {
            assertFalse(clicks.get(i).accent());
            // Click times are read after each 10 ms step, so they trail the beat by up to 10 ms;
            // the tolerance is 12.
            assertEquals(start + (i + 1) * BEAT, clicks.get(i).at(), 12);
        }
        // No player yet, as the demo is built only when the count-in bar ends.
        assertNull(app.player());
        app.advance(40);
        // 40 ms more passes the 2727 ms boundary, so the player now exists and is set to play.
        assertTrue(app.player().getPlayWhenReady());
    }

    @Test
    public void stopInTheLastBeatOfTheCountInCancelsTheDemo() throws Exception {
        app.call("play", "{\"countIn\":true}");
        // 2200 ms is past beat 4's click at about 2045 ms but before the demo would start at about
        // 2727 ms.
        app.advance(2200);
        app.call("stop", "{}");
        app.advance(1000);
        assertNull(app.player());
        assertTrue(lines().contains("count-in beat 4"));
    }

    @Test
    public void logTrimKeepsWholeLines() throws Exception {
        final String line = "x".repeat(999);
        String before = "";
        // Adds 999-char notes until the log passes 100,000 chars, so the next note must trim it.
        while (before.length() <= 100_000) {
            app.call("addNote", "{\"line\":\"" + line + "\"}");
            before = app.log();
        }
        app.call("addNote", "{\"line\":\"last\"}");
        // The oldest 30,000 chars go, and the rest of the line they end in.
        assertTrue(app.log().startsWith(before.substring(before.indexOf("\n", 29_999) + 1)));
    }
}
