/*
 * Plays real MP3 resources and a made-up WAV through the running MIDlet, checking
 * PlayerController's state, progress, remaining time and volume, and the canvas's ticker text.
 * JUnit runs Phone's @Before reset before threeTracks, so the three resources land in emptied
 * memory before the player starts. The catalog Vector is read once, and its order is the canvas's
 * own, so tests find tracks by index instead of assuming an order. play moves the selection with
 * DOWN until it reaches a track and presses select, and every check runs after the helpers' sync.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

public class PlaybackTest extends Phone {

    private PlayerCanvas canvas;

    /**
     * Read once after start and reused by indexOf, play and nameAt.
     */
    private Vector tracks;

    @Before
    public void threeTracks() throws Exception {
        Phone.put("/a/mobile/audio/one.mp3", "/audio/one.mp3");
        Phone.put("/a/mobile/audio/two.mp3", "/audio/two.mp3");
        Phone.put("/a/mobile/audio/tagged.mp3", "/audio/tagged.mp3");
        canvas = Phone.startPlayer();
        tracks = (Vector) Phone.get(canvas, "tracks");
    }

    /**
     * Position in the catalog of a track in the default audio folder, given its bare name; e.g.
     * "two" looks up /a/mobile/audio/two.mp3.
     */
    private int indexOf(String name) {
        return tracks.indexOf("/a/mobile/audio/" + name + ".mp3");
    }

    // moves the selection down to the track and presses select
    private void play(String name) throws Exception {
        // Compared with equals because get returns a boxed Integer; DOWN wraps past the end, so
        // the selection reaches the track from any start.
        while (!Phone.get(canvas, "selectedIndex").equals(indexOf(name))) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
    }

    /**
     * Wraps modulo the catalog size, so for the last of three tracks nameAt(index + 1) names track
     * 0, matching the tests' expectation that the track after the last is the first.
     */
    private String nameAt(int index) {
        return nameOf(tracks.elementAt(index % tracks.size()));
    }

    @Test
    public void selectPlaysTheSelectedTrackWithItsTagInTheTicker() throws Exception {
        play("tagged");

        assertEquals("tagged", PlayerController.getTrackName());
        assertEquals(Player.STARTED, PlayerController.getState());
        // The ticker shows the track name followed by the tag text in brackets, read from
        // tagged.mp3.
        assertEquals("tagged [Кино - Ёлка и ёж, 1988]", Phone.get(canvas, "tickerText"));
    }

    // a WAV header that tells 75 s (8 kHz, 8 bits, mono), without the samples
    private static byte[] wavOf75Seconds() {
        // A 44-byte RIFF/WAVE header in little-endian: the RIFF size is 36 plus the data size,
        // then a 16-byte PCM fmt chunk with format 1, one channel, 8000 Hz, 8000 bytes per second,
        // block align 1 and 8 bits; 600000 data bytes at 8000 bytes per second give 75 s.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + 600000).put("WAVEfmt ".getBytes());
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000);
        header.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(600000);
        return header.array();
    }

    @Test
    public void remainingTimeIsMinusMinutesAndSecondsOrElapsedSeconds() throws Exception {
        // Only the header is written, so the duration can come only from the sizes the header
        // declares.
        Phone.put("/a/mobile/audio/long.wav", wavOf75Seconds());
        PlayerController.open("/a/mobile/audio/long.wav");
        PlayerController.stop();
        // Stopped first so that the seek alone moves the position. One step is 3.75 s of the 75 s,
        // which leaves 71.25 s; getRemainingTime truncates this to 71 s = 1 min 11 s and returns
        // it as -(1*100 + 11) = -111.
        PlayerController.seekForward();
        // 75 s less a twentieth: 71 s left
        assertEquals(-111, PlayerController.getRemainingTime());

        // Content that cannot be read has no known duration, so the remaining time falls back to
        // elapsed seconds, 1 after 1.1 s.
        Phone.put("/a/mobile/audio/unknown.m4a", new byte[100]);
        PlayerController.open("/a/mobile/audio/unknown.m4a");
        Thread.sleep(1100);
        assertEquals(1, PlayerController.getRemainingTime());
    }

    @Test
    public void rightAndLeftPlayTheNextAndPreviousTrack() throws Exception {
        play("two");
        int two = indexOf("two");

        // RIGHT plays the next catalog entry; LEFT right after, still near the start, goes back to
        // the previous track.
        Phone.press("RIGHT");
        assertEquals(nameAt(two + 1), PlayerController.getTrackName());
        Phone.press("LEFT");
        assertEquals("two", PlayerController.getTrackName());

        // past the middle, left restarts the track
        Thread.sleep(1300);
        // After 1.3 s two.mp3 is past its middle, so LEFT seeks to its start; a progress below 30
        // shows the restart.
        Phone.press("LEFT");
        assertEquals("two", PlayerController.getTrackName());
        assertTrue(PlayerController.getProgress() < 30);
    }

    @Test
    public void theEndOfATrackPlaysTheNext() throws Exception {
        play("one");
        final String next = nameAt(indexOf("one") + 1);

        // one.mp3 has to end within waitUntil's 10 s, after which the controller opens the next
        // track and starts it.
        Phone.waitUntil(() -> next.equals(PlayerController.getTrackName()));
        assertEquals(Player.STARTED, PlayerController.getState());
        assertTrue(((String) Phone.get(canvas, "tickerText")).startsWith(next));
    }

    @Test
    public void threePausesAndResumesAndZeroStops() throws Exception {
        play("two");

        // 3 pauses into PREFETCHED, and the progress must then stay the same over 300 ms.
        Phone.press("3");
        assertEquals(Player.PREFETCHED, PlayerController.getState());
        int progress = PlayerController.getProgress();
        Thread.sleep(300);
        assertEquals(progress, PlayerController.getProgress());
        Phone.press("3");
        assertEquals(Player.STARTED, PlayerController.getState());

        // 0 stops and unloads the track and clears the ticker.
        Phone.press("0");
        assertFalse(PlayerController.isLoaded());
        assertEquals("", Phone.get(canvas, "tickerText"));
    }

    @Test
    public void holdingRightOrLeftSeeks() throws Exception {
        play("two");
        // Paused first so that only the seeking moves the progress.
        Phone.press("3");
        int paused = PlayerController.getProgress();

        // Held 1.6 s, the key gives a long press at 0.5 s and then repeats every 0.25 s; these
        // seek steps must add at least 10 to the progress without leaving the track.
        Phone.hold("RIGHT", 1600);
        int forward = PlayerController.getProgress();
        assertTrue(forward >= paused + 10);
        assertEquals("two", PlayerController.getTrackName());

        Phone.hold("LEFT", 1100);
        assertTrue(PlayerController.getProgress() < forward);
    }

    @Test
    public void starHashAndTheSideKeysChangeTheVolumeAndOneMutes() throws Exception {
        play("two");
        Phone.press("3");

        // ASTERISK lowers the volume by 5, to 95 here.
        Phone.press("ASTERISK");
        assertEquals(95, PlayerController.getVolume());
        // held, the key repeats every 0.25 s after the first 0.5 s
        Phone.hold("VOLUME_DOWN", 1350);
        // 1.35 s held gives a long press and at least three repeats, each lowering by 5, so the
        // level is at most 85; it is read rather than predicted because repeats vary with timing.
        int held = PlayerController.getVolume();
        assertTrue(held <= 85);
        // POUND and VOLUME_UP each raise by 5 and ASTERISK lowers by 5, all checked against the
        // held level.
        Phone.press("POUND");
        assertEquals(held + 5, PlayerController.getVolume());
        Phone.press("VOLUME_UP");
        assertEquals(held + 10, PlayerController.getVolume());
        Phone.press("ASTERISK");
        assertEquals(held + 5, PlayerController.getVolume());

        // 1 mutes through the controller's static VolumeControl, which is read by reflection.
        Phone.press("1");
        assertTrue(((VolumeControl) Phone.get(PlayerController.class, "volumeControl")).isMuted());
        // the next track keeps the volume and the mute
        Phone.press("RIGHT");
        assertEquals(held + 5, PlayerController.getVolume());
        assertTrue(((VolumeControl) Phone.get(PlayerController.class, "volumeControl")).isMuted());
    }
}
