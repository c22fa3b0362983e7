/*
 * Checks the MIDlet's start: the splash, the catalog scan by folder and type, the selection's
 * scrolling and wrapping, the keys that open the settings, and the message for an empty catalog.
 * Each test writes files to the phone's memory before starting, then reads the canvas's private
 * fields by reflection.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.zalvafen.SplashCanvas;

public class StartTest extends Phone {

    @Test
    public void splashThenPlayerScreenListingTracksOfTheTypes() throws Exception {
        // Only the .mp3, .mp4 and .m4a files under /a/mobile/audio/ are expected, in subfolders
        // too and with an upper-case extension; the txt and jpg files and /a/mobile/other.mp3,
        // outside the default folders, are left out.
        Phone.put("/a/mobile/audio/one.mp3", new byte[10]);
        Phone.put("/a/mobile/audio/notes.txt", new byte[10]);
        Phone.put("/a/mobile/audio/album/two.M4A", new byte[10]);
        Phone.put("/a/mobile/audio/album/disc/three.mp4", new byte[10]);
        Phone.put("/a/mobile/audio/album/cover.jpg", new byte[10]);
        Phone.put("/a/mobile/other.mp3", new byte[10]);

        long started = System.currentTimeMillis();
        Phone.start();
        // Waits for the splash to be shown before it is read.
        Phone.sync();
        SplashCanvas splash = (SplashCanvas) Phone.current();
        assertEquals("Версия от 26/02/2006", splash.topLines[0]);

        PlayerCanvas canvas = Phone.startPlayer();
        // The player screen comes no sooner than 2.4 s after start, the time the splash stays up.
        assertTrue(System.currentTimeMillis() - started >= 2400);
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        Vector tracks = (Vector) Phone.get(canvas, "tracks");
        String[] found = new String[tracks.size()];
        tracks.copyInto(found);
        // Sorted because the test does not depend on the order of the scan.
        Arrays.sort(found);
        assertEquals(Arrays.asList("/a/mobile/audio/album/disc/three.mp4", "/a/mobile/audio/album/two.M4A",
                "/a/mobile/audio/one.mp3"), Arrays.asList(found));
        assertEquals("", Phone.get(canvas, "tickerText"));
    }

    @Test
    public void upAndDownMoveTheSelectionScrollingAndWrapping() throws Exception {
        for (int i = 0; i < 14; i++) {
            Phone.put("/a/mobile/audio/t" + i + ".mp3", new byte[10]);
        }
        PlayerCanvas canvas = Phone.startPlayer();

        // twelve rows show in the 176x220 skin
        Phone.press("UP");
        // UP from 0 wraps to 13, and topIndex 2 puts it in the last of twelve rows, 2 to 13.
        assertEquals(13, Phone.get(canvas, "selectedIndex"));
        assertEquals(2, Phone.get(canvas, "topIndex"));
        Phone.press("DOWN");
        // DOWN from 13 wraps to 0 and scrolls back to the top.
        assertEquals(0, Phone.get(canvas, "selectedIndex"));
        assertEquals(0, Phone.get(canvas, "topIndex"));
        for (int i = 0; i < 12; i++) {
            Phone.press("DOWN");
        }
        // Twelve DOWN presses reach index 12, one row past the first screen, so the rows shown are
        // 1 to 12.
        assertEquals(12, Phone.get(canvas, "selectedIndex"));
        assertEquals(1, Phone.get(canvas, "topIndex"));
    }

    @Test
    public void settingsMenuOpensWithSevenAndTheMenuKey() throws Exception {
        Phone.startPlayer();

        Phone.press("7");
        assertEquals("Свойства", ((List) Phone.current()).getTitle());
        Phone.command("Закрыть");
        assertTrue(Phone.current() instanceof PlayerCanvas);

        Phone.press("MENU");
        assertEquals("Свойства", ((List) Phone.current()).getTitle());
    }

    @Test
    public void emptyFoldersGiveAnEmptyCatalog() throws Exception {
        Phone.put("/a/mobile/audio/notes.txt", new byte[10]);

        // The folder holds only a file that is not a track, so the ticker shows the empty-catalog
        // text.
        PlayerCanvas canvas = Phone.startPlayer();

        assertEquals("Каталог пуст", Phone.get(canvas, "tickerText"));
    }
}
