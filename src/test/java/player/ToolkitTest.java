/*
 * Tests the shared toolkit classes against the real emulator: the key timing of RepeatKeyCanvas,
 * the stores of RecordStorage, and InputForm's commands, text constraints and result. One phone is
 * started for the whole class and its PlayerCanvas kept, because InputForm needs a display and a
 * screen to return to. Since reset runs only once, in @BeforeClass, stores saved by one test are
 * still there in the next.
 */
package player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalvafen.InputForm;
import com.zalvafen.RecordStorage;
import com.zalvafen.RepeatKeyCanvas;

// the rules of com.zalvafen's RecordStorage and InputForm, on the phone's RMS and display
public class ToolkitTest {

    private static PlayerCanvas canvas;

    @BeforeClass
    public static void phone() throws Exception {
        // This class does not extend Phone, so its @Before never runs; memory and RMS are emptied
        // here once.
        Phone.reset();
        canvas = Phone.startPlayer();
    }

    @AfterClass
    public static void exit() {
        Phone.quit();
    }

    // records what RepeatKeyCanvas makes of a key held for a time
    private static class Keys extends RepeatKeyCanvas {
        /**
         * Synchronized because the long press and repeats arrive on another thread while the test
         * thread sleeps.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        protected void onTick() {
        }

        protected void onShortPress(int key) {
            calls.add("short");
        }

        protected void onLongPress(int key) {
            calls.add("long");
        }

        protected void onRepeat(int key) {
            calls.add("repeat");
        }

        protected void paint(Graphics g) {
        }

        /**
         * Calls keyPressed and keyReleased directly, without the emulator's keys, and returns a
         * copy of the calls recorded.
         */
        List<String> hold(long millis) throws Exception {
            calls.clear();
            keyPressed(KEY_NUM5);
            Thread.sleep(millis);
            keyReleased(KEY_NUM5);
            return new ArrayList<String>(calls);
        }
    }

    @Test
    public void aShortPressActsOnReleaseAndAHeldKeyLongPressesOnceThenRepeats() throws Exception {
        Keys keys = new Keys();

        // 100 ms gives a single short press on release; 1260 ms gives a long press at 0.5 s and
        // repeats at 0.75 s and 1.0 s, and no short press.
        assertEquals(Arrays.asList("short"), keys.hold(100));
        List<String> held = keys.hold(1260);
        assertEquals(Arrays.asList("long", "repeat", "repeat"), held.subList(0, 3));
        assertFalse(held.contains("short"));
    }

    @Test
    public void recordStorageKeepsListsAndTablesAndReplacesThem() {
        RecordStorage list = new RecordStorage("list");
        // The second save replaces the first, though the first held an empty string and non-ASCII
        // text.
        list.save(new String[] { "/a/mobile/audio/Ёлка.mp3", "" });
        list.save(new String[] { "/a/one.mp3", "/a/two.mp3" });
        assertArrayEquals(new String[] { "/a/one.mp3", "/a/two.mp3" }, list.load());

        Hashtable table = new Hashtable();
        table.put("skin", "2");
        // A value containing "=" must come back unchanged.
        table.put("skinname", "a=b");
        RecordStorage map = new RecordStorage("map");
        map.saveMap(table);
        assertEquals(table, map.loadMap());
    }

    @Test
    public void aMissingStoreLoadsNothingAndStoresAreListedAndDeleted() {
        // A store never saved loads null as a list but an empty table as a map.
        assertNull(new RecordStorage("missing").load());
        assertTrue(new RecordStorage("missing").loadMap().isEmpty());

        new RecordStorage("kept").save(new String[] { "x" });
        new RecordStorage("gone").save(new String[] { "x" });
        assertTrue(Arrays.asList(RecordStorage.listStores()).containsAll(Arrays.asList("kept", "gone")));
        RecordStorage.deleteStore("gone");
        assertFalse(Arrays.asList(RecordStorage.listStores()).contains("gone"));
        assertNull(new RecordStorage("gone").load());
    }

    private static Set<String> commands(Displayable form) throws Exception {
        Set<String> labels = new HashSet<String>();
        for (Object command : Phone.commands(form)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private static InputForm form(int style, boolean showInput) {
        return new InputForm(1, Phone.midlet.display, canvas, "title", "", style, showInput);
    }

    @Test
    public void theLowBitsOfTheStyleChooseTheCommands() throws Exception {
        // Style 0 gives only Ok, style 1 only Отмена, and 0x42, whose low bits are 2, both.
        assertEquals(new HashSet<String>(Arrays.asList("Ok")), commands(form(0, true)));
        assertEquals(new HashSet<String>(Arrays.asList("Отмена")), commands(form(1, true)));
        assertEquals(new HashSet<String>(Arrays.asList("Отмена", "Ok")), commands(form(0x42, true)));
    }

    @Test
    public void theHighBitsOfTheStyleChooseTheTextConstraints() {
        // High bits 1, 8 and 6 pick a phone number, a URL and a numeric password; none leaves ANY.
        assertEquals(TextField.ANY, ((TextField) form(2, true).get(0)).getConstraints());
        assertEquals(TextField.PHONENUMBER, ((TextField) form(0x12, true).get(0)).getConstraints());
        assertEquals(TextField.URL, ((TextField) form(0x82, true).get(0)).getConstraints());
        assertEquals(TextField.NUMERIC | TextField.PASSWORD,
                ((TextField) form(0x62, true).get(0)).getConstraints());
    }

    @Test
    public void okHandsBackTheTextAndCancelNothing() throws Exception {
        // The canvas's folder list receives the text each form hands back, so its size shows
        // whether a form returned anything.
        javax.microedition.lcdui.List folders = (javax.microedition.lcdui.List) Phone.get(canvas, "folderMenu");
        int size = folders.size();
        Phone.midlet.display.setCurrent(canvas);
        Phone.sync();

        // With showInput false the text is shown as a StringItem, and Ok hands back an empty
        // string, not the text shown.
        Form message = new InputForm(1, Phone.midlet.display, canvas, "title", "text", 2, false);
        Phone.sync();
        assertEquals("text", ((StringItem) message.get(0)).getText());
        Phone.command("Ok");
        assertEquals("", folders.getString(size));
        assertTrue(Phone.current() instanceof PlayerCanvas);

        form(2, true);
        Phone.sync();
        Phone.answer("/b/music/", "Отмена");
        // Отмена added nothing: the size is still size + 1, from the message's empty entry.
        assertEquals(size + 1, folders.size());
        form(2, true);
        Phone.sync();
        Phone.answer("/b/music/", "Ok");
        assertEquals("/b/music/", folders.getString(size + 1));
    }
}
