/*
 * Exercises the settings menu's editing actions through the running MIDlet: removing and moving
 * tracks, saving, loading and deleting named lists, loading M3U files found in the folders,
 * editing the folder and type lists, and choosing skins. Each test writes tracks through
 * startWith, then steps through the menus with Phone's helpers, which sync the display before they
 * return. After each step it reads the canvas's catalog and skin fields by reflection.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SettingsMenuTest extends Phone {

    /**
     * The first default folder; names passed to startWith are relative to it.
     */
    private static final String AUDIO = "/a/mobile/audio/";

    private PlayerCanvas canvas;

    private Vector tracks() throws Exception {
        return (Vector) Phone.get(canvas, "tracks");
    }

    /**
     * Each track is ten zero bytes; the catalog only needs the file and its extension.
     */
    private PlayerCanvas startWith(String... names) throws Exception {
        for (String name : names) {
            Phone.put(AUDIO + name, new byte[10]);
        }
        canvas = Phone.startPlayer();
        return canvas;
    }

    @Test
    public void deleteRemovesAndSelectInsertMovesTheSelectedTrack() throws Exception {
        startWith("a.mp3", "b.mp3", "c.mp3");
        // Copied so the expected orders come from the catalog as it was before any edit.
        Vector before = new Vector(tracks());

        // DOWN selects index 1, so Удалить removes the middle entry and [0, 1, 2] becomes [0, 2].
        Phone.press("DOWN");
        menu("Удалить");
        assertEquals(Arrays.asList(before.get(0), before.get(2)), tracks());

        // The selection stays at 1, now the former index 2, which Выделить marks; DOWN wraps to 0
        // and Вставить puts the marked track there, giving [2, 0].
        menu("Выделить");
        Phone.press("DOWN");
        menu("Вставить");
        assertEquals(Arrays.asList(before.get(2), before.get(0)), tracks());
    }

    @Test
    public void listsAreSavedLoadedAndDeleted() throws Exception {
        startWith("a.mp3", "b.mp3", "c.mp3");
        Vector catalog = new Vector(tracks());

        menu("Список");
        Phone.command("Сохранить");
        // Отмена on the name form saves nothing, so later only "mine" is listed.
        Phone.answer("ignored", "Отмена");
        Phone.command("Сохранить");
        Phone.answer("mine", "Ok");
        assertTrue(Phone.current() instanceof PlayerCanvas);

        // Removing a track from the catalog shows that loading "mine" brings all three back.
        Phone.press("7");
        Phone.choose("Удалить");
        menu("Список");
        assertEquals(Arrays.asList("[M3U]", "mine"), Phone.items());
        Phone.choose("mine");
        assertEquals(catalog, tracks());

        menu("Список");
        ((javax.microedition.lcdui.List) Phone.current()).setSelectedIndex(1, true);
        Phone.command("Удалить");
        assertEquals(Arrays.asList("[M3U]"), Phone.items());
        Phone.command("Закрыть");
        menu("Список");
        assertEquals(Arrays.asList("[M3U]"), Phone.items());
    }

    @Test
    public void m3uFilesInTheFoldersLoadWithTheirRootPrefix() throws Exception {
        // The list names tracks with backslashes and no root; loaded entries gain the /a root of
        // the folder holding the list, so music\old.mp3 becomes /a/music/old.mp3, outside the
        // audio folder.
        Phone.put(AUDIO + "lists/mix.m3u", "#EXTM3U\r\nmobile\\audio\\b.mp3\r\nmobile\\audio\\a.mp3\r\nmusic\\old.mp3".getBytes("ISO-8859-1"));
        Phone.put("/a/music/old.mp3", new byte[10]);
        startWith("a.mp3", "b.mp3");

        menu("Список");
        // "[M3U]" lists the .m3u files found under the folders by full path.
        Phone.choose("[M3U]");
        assertEquals(Arrays.asList(AUDIO + "lists/mix.m3u"), Phone.items());
        Phone.choose(AUDIO + "lists/mix.m3u");

        // The list's own order replaces the catalog, including a track outside the scanned
        // folders.
        assertEquals(Arrays.asList(AUDIO + "b.mp3", AUDIO + "a.mp3", "/a/music/old.mp3"), tracks());
        // the last entry of the loaded list plays
        Phone.press("UP");
        Phone.press("SELECT");
        assertEquals("old", PlayerController.getTrackName());
    }

    @Test
    public void foldersAndTypesAreAddedDeletedAndRebuildTheCatalog() throws Exception {
        Phone.put("/a/other/song.wav", new byte[10]);
        startWith("a.mp3");

        menu("Папки");
        Phone.command("Добавить");
        assertEquals("/x/mobile/audio/", ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) Phone.current()).get(0)).getString());
        Phone.answer("/a/other/", "Ok");
        // The defaults are mobile/audio/ under /a, /b and /c, and the new folder is added at the
        // end.
        assertEquals(Arrays.asList("/a/mobile/audio/", "/b/mobile/audio/", "/c/mobile/audio/", "/a/other/"), Phone.items());
        ((javax.microedition.lcdui.List) Phone.current()).setSelectedIndex(0, true);
        // Removing /a/mobile/audio/ drops a.mp3, so only the WAV in /a/other/ remains once wav is
        // a type.
        Phone.command("Удалить");
        Phone.command("Закрыть");

        Phone.choose("Типы");
        Phone.command("Добавить");
        Phone.answer("wav", "Ok");
        assertEquals(Arrays.asList("mp3", "mp4", "m4a", "wav"), Phone.items());
        Phone.command("Закрыть");
        // The first Закрыть closes the types list and the second the settings menu; the catalog is
        // then rebuilt, so the test waits for screenState 2 and a single track.
        Phone.command("Закрыть");

        Phone.waitUntil(() -> Phone.get(canvas, "screenState").equals(2) && tracks().size() == 1);
        assertEquals(Arrays.asList("/a/other/song.wav"), tracks());
    }

    @Test
    public void skinsAreBuiltInOrFromTheSkinFolder() throws Exception {
        startWith("a.mp3");
        // no skin folder: the built-in skins
        new java.io.File(Phone.MEMORY, "a/mobile/skins").delete();
        menu("Оболочка");
        assertEquals(Arrays.asList("176*220", "128*128"), Phone.items());
        Phone.command("Закрыть");

        // a skin of the built-in skin's files, with the splash (96 wide) for background and no font
        String[][] files = { { ".lps", "/skin/define.txt" }, { "bg.png", "/res/splash.png" },
                { "ln.png", "/skin/line.png" }, { "dgts.png", "/skin/digits.png" }, { "vlm.png", "/skin/volume.png" },
                { "sk.png", "/skin/seek.png" }, { "hnt.png", "/skin/hint.png" } };
        // Each file name is the skin name "blue" followed by the suffix in the table.
        for (String[] file : files) {
            Phone.put("/a/mobile/skins/blue" + file[0], file[1]);
        }

        menu("Оболочка");
        assertEquals(Arrays.asList("176*220", "128*128", "blue"), Phone.items());
        Phone.choose("blue");
        assertTrue(Phone.current() instanceof PlayerCanvas);
        // 96 is the splash's width, which shows that bg.png became the background; without a font
        // file customFont is false.
        assertEquals(96, ((javax.microedition.lcdui.Image) Phone.get(canvas, "backgroundImage")).getWidth());
        assertFalse((Boolean) Phone.get(canvas, "customFont"));

        // a skin without its line picture: the built-in skin for this screen, not a part of each
        Phone.put("/a/mobile/skins/torn.lps", "/skin/define.txt");
        Phone.put("/a/mobile/skins/tornbg.png", "/res/splash.png");
        menu("Оболочка");
        Phone.choose("torn");
        // 176 is the width of the 176*220 built-in background, so the torn skin was replaced as a
        // whole.
        assertEquals(176, ((javax.microedition.lcdui.Image) Phone.get(canvas, "backgroundImage")).getWidth());

        menu("Оболочка");
        Phone.choose("128*128");
        assertEquals(128, ((javax.microedition.lcdui.Image) Phone.get(canvas, "backgroundImage")).getWidth());
        // The built-in 128*128 skin sets customFont, unlike the blue skin.
        assertTrue((Boolean) Phone.get(canvas, "customFont"));
    }
}
