/*
 * Drives the whole MIDlet through the Phone harness to check its controls: the settings toggles,
 * the shuffle order, long presses, the about screen, idle dimming, pausing and the extra side
 * keys. Each test fills the audio folder with dummy tracks through startWith, which also keeps the
 * started PlayerCanvas in a field. The checks then read the canvas's private fields by reflection
 * and PlayerController's static state. The key and command helpers all end with a sync, so a check
 * made after them sees the events they caused already handled.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zalvafen.RecordStorage;
import com.zalvafen.SplashCanvas;

public class ControlsTest extends Phone {

    private PlayerCanvas canvas;

    /**
     * Writes count ten-byte files, t0.mp3 up to t(count-1).mp3, into the default audio folder
     * before the MIDlet starts, so the first catalog build finds them; startPlayer returns only
     * once screenState is 2.
     */
    private void startWith(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.put("/a/mobile/audio/t" + i + ".mp3", new byte[10]);
        }
        canvas = Phone.startPlayer();
    }

    /**
     * Read by reflection on each call rather than kept, so that a catalog the canvas rebuilds
     * after a settings change is seen.
     */
    private Vector tracks() throws Exception {
        return (Vector) Phone.get(canvas, "tracks");
    }

    @Test
    public void togglesFoldersTypesSkinAndListsAreKeptAcrossARestart() throws Exception {
        // A WAV outside the default folders joins the catalog only once /a/other/ is a folder and
        // wav is a type, which raises the expected count from 2 to 3.
        Phone.put("/a/other/song.wav", new byte[10]);
        startWith(2);

        menu("Shuffle: выкл.");
        menu("Автостарт: выкл.");
        menu("Папки");
        Phone.command("Добавить");
        Phone.answer("/a/other/", "Ok");
        Phone.command("Закрыть");
        Phone.choose("Типы");
        Phone.command("Добавить");
        Phone.answer("wav", "Ok");
        Phone.command("Закрыть");
        // Choosing a skin returns to the player, which rebuilds the catalog with the new folder
        // and type; screenState 2 alone could still show the old two tracks, so the wait also
        // needs the size of 3.
        Phone.choose("Оболочка");
        Phone.choose("128*128");
        Phone.waitUntil(() -> Phone.get(canvas, "screenState").equals(2) && tracks().size() == 3);
        menu("Список");
        Phone.command("Сохранить");
        Phone.answer("mine", "Ok");
        // a long press on 0 saves the settings and exits
        LightPlayer first = Phone.midlet;
        Phone.hold("0", 700);
        // A different current MIDlet shows that the old instance has quit.
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());

        // Phone's reset runs only before each test, so this second start reads the folders, types,
        // skin, toggles and list that were saved to RMS.
        canvas = Phone.startPlayer();
        assertEquals(3, tracks().size());
        // The background's width tells the skins apart: 128 for the 128*128 skin.
        assertEquals(128, ((Image) Phone.get(canvas, "backgroundImage")).getWidth());
        // autostart plays the first track
        Phone.waitUntil(() -> PlayerController.getState() == Player.STARTED);
        assertEquals(nameOf(tracks().elementAt(0)), PlayerController.getTrackName());
        Phone.press("7");
        // Key 7 opens the settings menu, whose toggle labels now show the states saved before the
        // restart.
        assertTrue(Phone.items().containsAll(Arrays.asList("Shuffle: вкл.", "Автостарт: вкл.")));
        Phone.choose("Список");
        // "[M3U]" always heads the list menu, followed by the saved list names, here only "mine".
        assertEquals(Arrays.asList("[M3U]", "mine"), Phone.items());
    }

    @Test
    public void shuffleNextPlaysEachTrackOnceARoundInAnotherOrder() throws Exception {
        startWith(6);
        // playOrder holds track indices as Strings, which the loop parses back to look tracks up
        // in the catalog.
        List<String> ordered = Arrays.asList("0", "1", "2", "3", "4", "5");

        menu("Shuffle: выкл.");
        // Copied so the first round's order stays fixed for the comparison made after the round
        // ends.
        Vector order = new Vector((Vector) Phone.get(canvas, "playOrder"));
        // Compared as sets: a round must hold the same six indices whatever their order.
        assertEquals(new HashSet<String>(ordered), new HashSet<Object>(order));
        // Each RIGHT steps one place along playOrder, so after i presses the track playing is the
        // one at element i; e.g. with order [3, 0, 5, 1, 4, 2], the first RIGHT plays
        // tracks().elementAt(0).
        for (int i = 1; i < 6; i++) {
            Phone.press("RIGHT");
            assertEquals(nameOf(tracks().elementAt(Integer.parseInt((String) order.elementAt(i)))),
                    PlayerController.getTrackName());
        }
        // past the round's end, a new order
        Phone.press("RIGHT");
        Vector next = (Vector) Phone.get(canvas, "playOrder");
        assertEquals(new HashSet<String>(ordered), new HashSet<Object>(next));
        // Either round may by chance be the sorted order, but with 720 orders to a round both
        // being sorted has odds of 1 in 518400.
        assertFalse(ordered.equals(order) && ordered.equals(next));
    }

    @Test
    public void longPressesShowTheClockAndLockTheKeys() throws Exception {
        startWith(2);

        // Held 700 ms, past the 0.5 s long-press point, so 7 toggles the clock instead of opening
        // the settings menu.
        Phone.hold("7", 700);
        assertEquals(true, Phone.get(canvas, "showClock"));
        assertTrue(Phone.current() instanceof PlayerCanvas);
        // A long MENU press turns the clock off again.
        Phone.hold("MENU", 700);
        assertEquals(false, Phone.get(canvas, "showClock"));

        // A long 9 locks the keys: DOWN and 7 then change neither the selection nor the screen
        // shown.
        Phone.hold("9", 700);
        Phone.press("DOWN");
        Phone.press("7");
        assertEquals(0, Phone.get(canvas, "selectedIndex"));
        assertTrue(Phone.current() instanceof PlayerCanvas);
        // A second long 9 unlocks them, so DOWN moves the selection from 0 to 1.
        Phone.hold("9", 700);
        Phone.press("DOWN");
        assertEquals(1, Phone.get(canvas, "selectedIndex"));
    }

    @Test
    public void aboutShowsTheSplashUntilAKeyAndExitSavesTheSettings() throws Exception {
        startWith(1);

        menu("О программе...");
        assertTrue(Phone.current() instanceof SplashCanvas);
        // Any key leaves the splash, here 1, and brings back the settings list it was opened from.
        Phone.press("1");
        assertEquals("Свойства", ((javax.microedition.lcdui.List) Phone.current()).getTitle());

        LightPlayer player = Phone.midlet;
        Phone.choose("Выход");
        assertNotSame(player, MIDletBridge.getCurrentMIDlet());
        // Shuffle was never switched on in this test, so the stored properties hold it as the
        // string "false".
        assertEquals("false", new RecordStorage("properties").loadMap().get("shuffle"));
    }

    @Test
    public void idleDimsTheBacklightAndTheMidletComesBackFromAPause() throws Exception {
        startWith(2);

        // Setting lastActivity 31 s back by reflection lets the idle check dim the screen without
        // waiting for the timeout.
        Field lastActivity = PlayerCanvas.class.getDeclaredField("lastActivity");
        lastActivity.setAccessible(true);
        lastActivity.set(canvas, System.currentTimeMillis() - 31000);
        // The canvas's own timer makes the change, so the test polls instead of syncing.
        Phone.waitUntil(() -> Phone.get(canvas, "active").equals(false));
        Phone.press("DOWN");
        assertEquals(true, Phone.get(canvas, "active"));

        // With the settings menu open, a pause and resume of the MIDlet must bring back that same
        // screen, not the player.
        Phone.press("7");
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.sync();
        assertEquals("Свойства", ((javax.microedition.lcdui.List) Phone.current()).getTitle());
    }

    @Test
    public void smartAndVoiceKeysDoWhatTheJadNames() throws Exception {
        startWith(3);

        // smart: next
        Phone.press("SMART");
        assertEquals(nameOf(tracks().elementAt(1)), PlayerController.getTrackName());
        // voice: play the selected track
        Phone.press("UP");
        Phone.press("VOICE");
        assertEquals(nameOf(tracks().elementAt(2)), PlayerController.getTrackName());
    }
}
