/*
 * Plays one bundled audio file through ExoPlayer for the web layer, with an optional metronome
 * click, a one-bar count-in, looping, tempo, level and a wake lock, and keeps a text log the web
 * side can read back. Most plugin methods read their arguments on the calling thread and queue the
 * work on the main-thread handler through onMain, which resolves or rejects the call.
 * startPlayback copies the asset into the cache, builds the player once, starts it, and arms the
 * click pulse and a once-per-second position sampler, each guarded by a flag so that only one copy
 * is queued. Each step writes a timestamped line through note, and readLog returns the whole
 * buffer.
 */
package com.zenvinix.studio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@CapacitorPlugin(name = "DemoPlayer")
public class DemoPlayerPlugin extends Plugin {
    private static final String ASSET = "public/samples/demo/soul-varied.m4a";
    /**
     * One beat in milliseconds of media position: pulseClick divides the player position by it,
     * and the count-in waits Math.round of it (682 ms) of wall time between clicks, which setTempo
     * does not change.
     */
    private static final double BEAT_MS = 681.8181818181819;

    /**
     * Shared across threads and guarded by its own monitor in note and readLog.
     */
    private final StringBuilder log = new StringBuilder();
    private ExoPlayer player;
    private MediaSession session;
    private PowerManager.WakeLock wake;
    private SoundPool clicks;
    private int clickId;
    private int accentId;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * clickPulse and tick are single Runnable instances re-posted by themselves; clickTicking and
     * ticking record whether one of them is already queued, so a second start does not double the
     * rate.
     */
    private final Runnable clickPulse = this::pulseClick;
    private boolean clickTicking;
    private boolean clickOn;
    /**
     * -1 means no beat has clicked yet, so the first pulse clicks whatever beat it lands in, and
     * the loop check in pulseClick is skipped.
     */
    private int lastBeat = -1;
    private boolean countIn;
    /**
     * countIn is the default for play; countingIn is cleared by stop and handleOnDestroy to cut a
     * running count-in short.
     */
    private boolean countingIn;
    private boolean loop;
    /**
     * The sampler keeps re-posting only while this is true; pause and stop clear it.
     */
    private boolean wantPlay;
    private final Runnable tick = this::sample;
    private boolean ticking;
    private int samples;
    private File source;
    /**
     * Base for the relative seconds in each log line.
     */
    private long origin = SystemClock.elapsedRealtime();
    /**
     * -1 marks that no CPU reading exists yet, so the first noteLoad prints n/a.
     */
    private long lastCpuTicks = -1;
    private long lastCpuWall;

    private void note(final String line) {
        // A new SimpleDateFormat is built per call because that class is not thread-safe and note
        // is called from more than one thread.
        final String wall = new SimpleDateFormat("HH:mm:ss.S", Locale.US).format(new Date());
        final double rel = (SystemClock.elapsedRealtime() - origin) / 1000.0;
        synchronized (log) {
            // Past 100,000 chars, the oldest 30,000 are dropped, rounded up to the end of their last
            // line so the text starts at a line's start.
            // The lock is needed because addNote and readLog run off the main thread.
            if (log.length() > 100_000) {
                // If no newline follows index 29,999, indexOf gives -1 and delete(0, 0) removes
                // nothing.
                log.delete(0, log.indexOf("\n", 29_999) + 1);
            }
            // Example: 12,345 ms after origin prints the relative part as "+  12.3s", padded to
            // six characters.
            log.append(String.format(Locale.US, "%s  +%6.1fs  %s%n", wall, rel, line));
        }
    }

    /**
     * Returns a cached copy over 100 bytes as is, so the asset is read once per cache lifetime; a
     * missing or smaller file is rewritten from the start.
     */
    private File copyAsset(final String asset, final String name) throws Exception {
        final File out = new File(getContext().getCacheDir(), name);
        if (out.isFile() && out.length() > 100) {
            return out;
        }
        try (InputStream in = getContext().getAssets().open(asset);
             FileOutputStream os = new FileOutputStream(out)) {
            final byte[] buf = new byte[16384];
            int read;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((read = in.read(buf)) > 0) {
                os.write(buf, 0, read);
            }
        }
        return out;
    }

    /**
     * Reuses the copy held in source while it is a file over 1000 bytes; otherwise it copies again
     * and logs where the file came from.
     */
    private File bundledFile() throws Exception {
        if (source != null && source.isFile() && source.length() > 1000) {
            return source;
        }
        source = copyAsset(ASSET, "soul-varied-r31.m4a");
        note("loaded from bundled asset " + ASSET);
        note("local file " + source.getAbsolutePath() + " bytes " + source.length());
        note("not from the network, not from 192.168.0.38");
        return source;
    }

    /**
     * Builds the click pool once; later calls return at once while clicks is non-null.
     */
    private void ensureClicks() throws Exception {
        if (clicks != null) {
            return;
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Two streams let an accent and a plain click overlap without one cutting the other off.
        clicks = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
        final File click = copyAsset("public/samples/demo/click.wav", "click-r31.wav");
        final File accent = copyAsset("public/samples/demo/click-accent.wav", "click-accent-r31.wav");
        // SoundPool decodes in the background, so a play issued right after load can stay silent
        // until decoding ends.
        clickId = clicks.load(click.getAbsolutePath(), 1);
        accentId = clicks.load(accent.getAbsolutePath(), 1);
        note("click samples loaded locally, not through the live engine");
    }

    private void playClick(final boolean accent) {
        if (clicks == null) {
            return;
        }
        final int id = accent ? accentId : clickId;
        // 0 is the field's default before ensureClicks has set it.
        if (id == 0) {
            return;
        }
        // Accents play at 0.55 on both channels, plain clicks at 0.4, with priority 1, no repeat
        // and normal rate.
        clicks.play(id, accent ? 0.55f : 0.4f, accent ? 0.55f : 0.4f, 1, 0, 1f);
    }

    /**
     * The first pulse runs 20 ms later; later pulses re-post themselves.
     */
    private void ensureClickPulse() {
        if (clickTicking) return;
        clickTicking = true;
        main.postDelayed(clickPulse, 20);
    }

    private void pulseClick() {
        clickTicking = false;
        // The pulse stops for good here unless the player is buffering; then it polls on without a
        // click. Only ensureClickPulse starts a stopped pulse again.
        final boolean buffering = player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
        if (player == null || (!player.isPlaying() && !buffering) || !clickOn) return;
        final long pos = player.getCurrentPosition();
        // Example: position 1400 ms gives 1400 / 681.8 = 2.05, beat 2, a plain click; position
        // 2750 ms gives 4.03, beat 4, and 4 % 4 == 0 plays the accent.
        final int beat = (int) Math.floor(pos / BEAT_MS);
        if (beat != lastBeat && !buffering) {
            // A beat index below the last one means the position jumped back, as on a loop wrap or
            // a seek; it is only logged, and the new beat still clicks.
            if (lastBeat >= 0 && beat < lastBeat) {
                note("click follows loop");
            }
            lastBeat = beat;
            playClick(beat % 4 == 0);
        }
        clickTicking = true;
        main.postDelayed(clickPulse, 20);
    }

    /**
     * Plays four clicks one beat apart on the main handler and then starts playback; the counter
     * sits in a one-element array because the anonymous Runnable cannot assign a local.
     */
    private void countInThenPlay() {
        countingIn = true;
        note("count-in one bar, then the demo");
        final int[] left = new int[] { 4 };
        final Runnable beats = new Runnable() {
            public void run() {
                // Stop or destroy clears countingIn, which ends the chain at its next queued run.
                if (!countingIn) return;
                if (left[0] == 0) {
                    countingIn = false;
                    // Playback starts one beat after the fourth click.
                    try { startPlayback(); } catch (Exception e) { note("count-in failed " + e.getMessage()); }
                    return;
                }
                // left counts down 4, 3, 2, 1, so number runs 1 to 4 and only beat 1 is accented.
                final int number = 5 - left[0];
                playClick(number == 1);
                note("count-in beat " + number);
                left[0]--;
                main.postDelayed(this, Math.round(BEAT_MS));
            }
        };
        // The pool must exist before the first beat runs; on failure nothing is posted and the
        // call still resolves.
        try { ensureClicks(); } catch (Exception e) { note("count-in failed " + e.getMessage()); return; }
        main.post(beats);
    }

    private void ensurePlayer(final File file) {
        if (player != null) return;
        final DefaultLoadControl load = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(20000, 60000, 250, 500).build();
        final ExoPlayer next = new ExoPlayer.Builder(getContext()).setLoadControl(load).build();
        final androidx.media3.common.AudioAttributes music = new androidx.media3.common.AudioAttributes.Builder()
            .setUsage(androidx.media3.common.C.USAGE_MEDIA)
            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC)
            .build();
        // true lets the player manage audio focus itself.
        next.setAudioAttributes(music, true);
        // Has the player hold a CPU wake lock of its own while it plays.
        next.setWakeMode(androidx.media3.common.C.WAKE_MODE_LOCAL);
        next.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        next.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        // The listener only logs; the player is built on the main thread, so its callbacks arrive
        // there too.
        next.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(final int state) {
                note("state " + stateName(state));
                if (state == Player.STATE_BUFFERING) note("buffering");
                if (state == Player.STATE_ENDED) note("completed");
            }
            public void onPositionDiscontinuity(final Player.PositionInfo oldPosition,
                final Player.PositionInfo newPosition, final int reason) {
                note(String.format(Locale.US, "discontinuity %s from %.2f to %.2f",
                    reasonName(reason), oldPosition.positionMs / 1000.0, newPosition.positionMs / 1000.0));
                // With REPEAT_MODE_ONE, the jump back to the start is reported as an automatic
                // transition, logged as a loop.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) note("loop");
            }
            public void onPlayerError(final PlaybackException error) {
                note("error " + error.getErrorCodeName() + " " + error.getMessage());
            }
        });
        // The session wraps the prepared player, and both live until handleOnDestroy.
        next.prepare();
        player = next;
        session = new MediaSession.Builder(getContext(), next).setId("zenvinix-demo").build();
        note("exoplayer ready, buffer holds the whole file, usage music, wake lock on");
    }

    /**
     * Unknown states fall back to their number.
     */
    private static String stateName(final int state) {
        if (state == Player.STATE_IDLE) return "idle";
        if (state == Player.STATE_BUFFERING) return "buffering";
        if (state == Player.STATE_READY) return "ready";
        if (state == Player.STATE_ENDED) return "ended";
        return String.valueOf(state);
    }

    /**
     * Unknown reasons fall back to their number, so a new library reason still logs.
     */
    private static String reasonName(final int reason) {
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) return "auto";
        if (reason == Player.DISCONTINUITY_REASON_SEEK) return "seek";
        if (reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) return "seek-adjust";
        if (reason == Player.DISCONTINUITY_REASON_SKIP) return "skip";
        if (reason == Player.DISCONTINUITY_REASON_REMOVE) return "remove";
        if (reason == Player.DISCONTINUITY_REASON_INTERNAL) return "internal";
        return String.valueOf(reason);
    }

    private void startPlayback() throws Exception {
        final File file = bundledFile();
        ensurePlayer(file);
        // The player may already exist from an earlier start, so loop is applied here again.
        player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        if (player.isPlaying()) {
            note("already playing, start ignored");
            return;
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            // A player that has ENDED does not replay on play() alone, so it is rewound first.
            player.seekTo(0);
        }
        wantPlay = true;
        player.play();
        note(String.format(Locale.US, "started bytes %d loop %s click %s", file.length(), loop, clickOn));
        if (clickOn) {
            try { ensureClicks(); } catch (Exception e) { note("click failed " + e.getMessage()); }
            // Reset so the first pulse clicks the beat playback is now in.
            lastBeat = -1;
            ensureClickPulse();
        }
        if (!ticking) {
            ticking = true;
            main.postDelayed(tick, 1000);
        }
    }

    /**
     * Logs the position once a second while wantPlay holds, and every fifth sample (about every 5
     * seconds) adds a CPU and memory line.
     */
    private void sample() {
        ticking = false;
        if (!wantPlay || player == null) return;
        note(String.format(Locale.US, "position %.2f playing %s",
            player.getCurrentPosition() / 1000.0, player.isPlaying()));
        samples++;
        if (samples % 5 == 0) noteLoad();
        ticking = true;
        main.postDelayed(tick, 1000);
    }

    private void noteLoad() {
        final long now = SystemClock.elapsedRealtime();
        final long ticks = procTicks();
        String cpu = "n/a";
        // The first reading, a clock that has not moved, or a tick count lower than before
        // (procTicks gives 0 on any failure) all leave cpu as n/a.
        if (lastCpuTicks >= 0 && now > lastCpuWall && ticks >= lastCpuTicks) {
            // Example: 50 ticks over 5000 ms gives 50 * 1000 / 5000 = 10, printed as "10%".
            final long pct = (ticks - lastCpuTicks) * 1000 / (now - lastCpuWall);
            cpu = pct + "%";
        }
        lastCpuTicks = ticks;
        lastCpuWall = now;
        final Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        // getTotalPss reports kilobytes.
        note("cpu " + cpu + " pss " + info.getTotalPss() + " kb");
    }

    private long procTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            final String stat = reader.readLine();
            if (stat == null) return 0;
            // Fields after the command name start at the process state; utime and stime follow at 11 and 12.
            final int end = stat.lastIndexOf(')');
            final String[] parts = stat.substring(end + 2).trim().split(" ");
            return Long.parseLong(parts[11]) + Long.parseLong(parts[12]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resolves only after work returns; callers wrap checked exceptions in RuntimeException so
     * they reach the catch here, and a null message is replaced with fixed text.
     */
    private void onMain(final Runnable work, final PluginCall call) {
        main.post(() -> {
            try {
                work.run();
                call.resolve();
            } catch (Exception error) {
                note("failed " + error.getMessage());
                call.reject(error.getMessage() == null ? "The player failed." : error.getMessage());
            }
        });
    }

    @PluginMethod
    public void preload(final PluginCall call) {
        onMain(() -> {
            try { bundledFile(); } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
        }, call);
    }

    @PluginMethod
    public void play(final PluginCall call) {
        // loop defaults to false, so each play that omits it turns looping off; click changes only
        // when it is passed.
        loop = Boolean.TRUE.equals(call.getBoolean("loop", false));
        if (call.getBoolean("click") != null) {
            clickOn = Boolean.TRUE.equals(call.getBoolean("click"));
        }
        // Without its own countIn argument, play falls back to the flag from setCountIn.
        final boolean intro = Boolean.TRUE.equals(call.getBoolean("countIn", countIn));
        onMain(() -> {
            try {
                // A start while already playing only applies loop and revives the click pulse.
                if (player != null && player.isPlaying()) {
                    player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                    note("already playing, start ignored");
                    if (clickOn) ensureClickPulse();
                    return;
                }
                if (intro) { countInThenPlay(); return; }
                startPlayback();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }, call);
    }

    @PluginMethod
    public void soundTest(final PluginCall call) {
        // Looping is forced on, on the calling thread, before the start is queued.
        loop = true;
        note("sound test. one exoplayer, bundled aac, webview idle, loop on");
        onMain(() -> {
            try { startPlayback(); } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
        }, call);
    }

    @PluginMethod
    public void pause(final PluginCall call) {
        onMain(() -> {
            // Clearing wantPlay stops the sampler at its next tick, and the click pulse stops once
            // the player is not playing.
            wantPlay = false;
            if (player != null) player.pause();
            note("paused");
        }, call);
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        onMain(() -> {
            wantPlay = false;
            // Also ends a running count-in before its last beat can start playback.
            countingIn = false;
            if (player != null) { player.pause(); player.seekTo(0); }
            note("stopped at 0");
        }, call);
    }

    @PluginMethod
    public void setClick(final PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        onMain(() -> {
            clickOn = on;
            note("click " + on);
            if (!on) return;
            try { ensureClicks(); } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
            // Seeding lastBeat with the current beat keeps a click from firing mid-beat: at
            // position 1000 ms (beat 1) the next click comes when the position passes 1363.6 ms,
            // beat 2.
            lastBeat = player != null && player.isPlaying()
                ? (int) Math.floor(player.getCurrentPosition() / BEAT_MS) : -1;
            ensureClickPulse();
        }, call);
    }

    @PluginMethod
    public void setCountIn(final PluginCall call) {
        // Resolves directly, with no main-thread hop.
        countIn = Boolean.TRUE.equals(call.getBoolean("on", false));
        // This only records the flag. A play without its own countIn argument counts in by it.
        note("count-in " + countIn + " (next start only)");
        call.resolve();
    }

    @PluginMethod
    public void setLevel(final PluginCall call) {
        final double level = call.getDouble("level", 1.0);
        onMain(() -> {
            // Clamped to 0..1 for the player but logged as given, so 1.4 plays at 1.0 and is
            // logged as 1.40.
            if (player != null) player.setVolume((float) Math.max(0, Math.min(1, level)));
            note(String.format(Locale.US, "level %.2f", level));
        }, call);
    }

    @PluginMethod
    public void setTempo(final PluginCall call) {
        final double bpm = call.getDouble("bpm", 88.0);
        onMain(() -> {
            // Example: 110 bpm gives 110 / 88 = 1.25; 150 bpm gives 1.70, clamped to 1.5. Pitch
            // stays at 1.0.
            final float speed = (float) Math.max(0.5, Math.min(1.5, bpm / 88.0));
            if (player != null) {
                player.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
            }
            note(String.format(Locale.US, "tempo %.1f speed %.3f", bpm, speed));
        }, call);
    }

    @PluginMethod
    public void setLoop(final PluginCall call) {
        final boolean next = Boolean.TRUE.equals(call.getBoolean("loop", false));
        onMain(() -> {
            // An unchanged value returns early, without a log line, and the call still resolves.
            if (next == loop) return;
            loop = next;
            if (player != null) player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            note("loop " + loop);
        }, call);
    }

    @PluginMethod
    public void holdWake(final PluginCall call) {
        // Uses one partial wake lock created on first use; it is not reference-counted, so a
        // single release frees it however often it was acquired.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        main.post(() -> {
            final PowerManager manager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (on && manager != null) {
                if (wake == null) {
                    wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvinix:engine");
                    wake.setReferenceCounted(false);
                }
                // The 30-minute timeout makes the lock lapse on its own; asking again while it is
                // held does not renew it.
                if (!wake.isHeld()) wake.acquire(30 * 60 * 1000L);
                note("wake lock held for the studio engine");
            } else if (wake != null && wake.isHeld()) {
                wake.release();
                note("wake lock released");
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void sampleLoad(final PluginCall call) {
        // Runs on main like the sampler, since both update the CPU baseline fields.
        main.post(() -> {
            noteLoad();
            call.resolve();
        });
    }

    @PluginMethod
    public void addNote(final PluginCall call) {
        // Lines from the web side get a "js " prefix to tell them apart in the log.
        final String line = call.getString("line", "");
        note("js " + line);
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // The activity is gone: a count-in still queued must not build a player, and the player,
        // its session and the clicks are freed, so a new activity can build its own.
        countingIn = false;
        // Pulse and sampler runnables still queued find player null afterwards and stop without
        // re-posting.
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        if (clicks != null) { clicks.release(); clicks = null; }
    }

    @PluginMethod
    public void readLog(final PluginCall call) {
        final JSObject ret = new JSObject();
        // The text is copied under the lock, so a concurrent trim cannot split it; it holds at
        // most a little over 100,000 characters.
        synchronized (log) {
            ret.put("text", log.toString());
        }
        call.resolve(ret);
    }
}
