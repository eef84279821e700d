/*
 * Tests AudioRecorder, AudioPlayer and TonePlayer on a started program, with Robolectric's shadows
 * standing in for the device's media parts. The test class is itself the recorder and player
 * callback: every callback appends a line to heard, and the tests poll with TestContainer.await
 * until the expected line shows up. Its relinquish methods answer false, so it never gives up a
 * lock; the inner Holder class lets other recorders choose their answer, which drives how the
 * recorder lock passes between holders.
 */
package com.cydara.cueme.platform.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.ToneGenerator;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/** The audio platform on the started program; the device's recorder, player and tones are Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlatformTest implements IRecorderCallback, IPlayerCallback {
    /**
     * A synchronized list, so callback appends and the reads in await's polling don't race.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void start() {
        TestContainer.start();
        // The recorder needs RECORD_AUDIO granted before recording can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Refuses to give the recorder lock to another holder.
     */
    public boolean relinquishRecorderLock() {
        return false;
    }

    public void recorderLockRelinquished() {
        heard.add("recorderLockRelinquished");
    }

    public void recorderLockReacquired(Object lock) {
        heard.add("recorderLockReacquired");
    }

    public void recordStarted() {
        heard.add("recordStarted");
    }

    public void recordStopped() {
        heard.add("recordStopped");
    }

    public void errorInRecording(String error) {
        heard.add("errorInRecording " + error);
    }

    /**
     * Refuses to give the player lock to another holder.
     */
    public boolean relinquishPlayerLock() {
        return false;
    }

    public void playerLockRelinquished() {
        heard.add("playerLockRelinquished");
    }

    public void playerLockReacquired(Object lock) {
        heard.add("playerLockReacquired");
    }

    public void playStarted() {
        heard.add("playStarted");
    }

    public void playStopped() {
        heard.add("playStopped");
    }

    public void errorInPlaying(String error) {
        heard.add("errorInPlaying " + error);
    }

    @Test
    public void recordAndStop() throws Exception {
        AudioRecorder recorder = new AudioRecorder(this, CuemeLogger.getLogger("test"));
        // The lock object from acquireLock must be passed to every later call; acquireLock returns
        // null when the current holder will not give way (see
        // lockPassesBetweenHoldersAndAStaleOneIsRefused).
        Object lock = recorder.acquireLock();
        assertNotNull(lock);
        recorder.startRecording(lock, null);
        // Start and stop are reported through callbacks, so the test waits for them instead of
        // checking straight after the call.
        assertTrue(TestContainer.await(() -> heard.contains("recordStarted")));
        recorder.stopRecording(lock, null);
        assertTrue(TestContainer.await(() -> heard.contains("recordStopped")));
        recorder.releaseLock(lock);
    }

    @Test
    public void playAFileAndStop() throws Exception {
        // The file holds only placeholder text; ShadowMediaPlayer plays a data source only when
        // media info is registered for it, here with a duration of 5000 ms and no preparation
        // delay.
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.3gp");
        FileUtils.writeToFile(song.getPath(), "sound", CuemeLogger.getLogger("test"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioPlayer player = new AudioPlayer(this, null, CuemeLogger.getLogger("test"));
        Object lock = player.acquireLock();
        player.playUrl(lock, song.getAbsolutePath());
        assertTrue(TestContainer.await(() -> heard.contains("playStarted")));
        player.stopPlaying(lock);
        assertTrue(TestContainer.await(() -> heard.contains("playStopped")));
        // A stream that cannot be fetched is reported.
        player.playUrl(lock, "http://127.0.0.1:1/song.mp3");
        // Matches any line starting with errorInPlaying, because the error text that follows is
        // not fixed.
        assertTrue(TestContainer.await(() -> heard.stream().anyMatch(line -> line.startsWith("errorInPlaying"))));
        player.releaseLock(lock);
    }

    @Test
    public void toneIsPlayed() throws Exception {
        // Clears tones recorded by earlier tests, so the count below covers only this beep.
        ShadowToneGenerator.reset();
        // A "beep1" of 150 ms must come out as exactly one TONE_PROP_BEEP.
        TonePlayer.playBeep(new JSONObject().put("beep", "beep1").put("beepDuration", 150), CuemeLogger.getLogger("test"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    /** Another holder of the recorder, with its own answer to giving the lock up. */
    private final class Holder implements IRecorderCallback {
        /**
         * Label prefixed to this holder's lines in heard.
         */
        private final String name;
        /**
         * The holder's answer when another recorder asks for the lock.
         */
        private final boolean giveUp;

        Holder(String name, boolean giveUp) {
            this.name = name;
            this.giveUp = giveUp;
        }

        public boolean relinquishRecorderLock() {
            return giveUp;
        }

        public void recorderLockRelinquished() {
            heard.add(name + " relinquished");
        }

        public void recorderLockReacquired(Object lock) {
            heard.add(name + " reacquired");
        }

        /**
         * Recording callbacks are left empty because these holders never record.
         */
        public void recordStarted() {
        }

        public void recordStopped() {
        }

        public void errorInRecording(String error) {
        }
    }

    @Test
    public void lockPassesBetweenHoldersAndAStaleOneIsRefused() throws Exception {
        // The keeper refuses to give way, so a second recorder's acquireLock returns null.
        AudioRecorder keeper = new AudioRecorder(new Holder("keeper", false), CuemeLogger.getLogger("test"));
        Object keeperLock = keeper.acquireLock();
        assertNull(new AudioRecorder(this, CuemeLogger.getLogger("test")).acquireLock());
        // Released so the recorder lock is free for the handover part of the test.
        keeper.releaseLock(keeperLock);

        AudioRecorder first = new AudioRecorder(new Holder("first", true), CuemeLogger.getLogger("test"));
        Object firstLock = first.acquireLock();
        AudioRecorder second = new AudioRecorder(new Holder("second", true), CuemeLogger.getLogger("test"));
        // The first holder agrees to give way, so the second gets the lock and the first is told
        // it was relinquished.
        Object secondLock = second.acquireLock();
        assertNotNull(secondLock);
        assertTrue(heard.contains("first relinquished"));
        try {
            // The first holder's lock is stale once it has been given up, so using it must throw
            // InvalidLockException.
            first.startRecording(firstLock, null);
            fail("a stale lock records");
        } catch (InvalidLockException expected) {
            // the first holder gave the lock up
        }
        // When the second holder releases the lock, it goes back to the first holder, which is
        // told it was reacquired.
        second.releaseLock(secondLock);
        assertTrue(heard.contains("first reacquired"));
    }
}
