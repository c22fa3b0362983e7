package player;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/*
 * Test harness: the real MIDlet in MicroEmulator, headless and in-process, on the
 * Motorola device profile and with the JAD's properties. The phone's memory and
 * its RMS live under user.home, which the build points at a folder of target/.
 * A test class that extends it gets a new phone for each test.
 */
class Phone {
    /**
     * reset deletes this whole tree, so user.home must point at a throwaway folder.
     */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    static final File MEMORY = new File(HOME, "filesystem");

    /**
     * The MIDlet of the running test; null between quit and the next start.
     */
    static LightPlayer midlet;

    @Before
    public void newPhone() {
        reset();
    }

    @After
    public void exit() {
        quit();
    }

    // a phone with empty memory and RMS, holding only the JAD's folders
    static void reset() {
        delete(HOME);
        // The folders the JAD names: the audio one is a catalog folder, the skins one is where
        // skins are listed from.
        new File(MEMORY, "a/mobile/audio").mkdirs();
        new File(MEMORY, "a/mobile/skins").mkdirs();
    }

    /**
     * Children go first, since File.delete fails on a folder that isn't empty; a missing file
     * gives null children and a failed delete, both ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // writes a file to the phone's memory, path as the phone names it ("/a/mobile/audio/x.mp3")
    static void put(String path, byte[] data) throws Exception {
        // A leading '/' in path still resolves under MEMORY, as File(File, String) joins the child
        // to the parent.
        File file = new File(MEMORY, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static LightPlayer start() {
        // --usesystemclassloader loads the MIDlet with the test's class loader, so the cast to
        // LightPlayer and the static reads of PlayerController see the same classes.
        Headless.main(new String[] { "--rms", "file", "--usesystemclassloader",
                "--device", "org/microemu/device/default/motorola.xml",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "src/main/jad/LightPlayer.jad", "player.LightPlayer" });
        // Headless.main returns with the MIDlet launched, so the current MIDlet is this test's.
        midlet = (LightPlayer) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    // starts the MIDlet and waits for the player screen with its catalog built
    static PlayerCanvas startPlayer() throws Exception {
        start();
        // The splash shows first; screenState 2 marks the catalog as built.
        waitUntil(() -> current() instanceof PlayerCanvas && get(current(), "screenState").equals(2));
        return (PlayerCanvas) current();
    }

    static void quit() {
        // Safe to call twice, as after a test that already quit: the second call does nothing.
        if (midlet != null) {
            midlet.quit();
            midlet = null;
        }
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    // a key of the device profile by its name, such as "SELECT", "7" or "MENU"
    private static J2SEButton button(String name) {
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                return (J2SEButton) button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static J2SEInputMethod keypad() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    // a short press: acts on release
    static void press(String name) throws Exception {
        hold(name, 0);
    }

    // holds the key: a long press after 0.5 s, then repeats every 0.25 s
    static void hold(String name, long millis) throws Exception {
        // '\0' sends the key with no character, as a keypad key.
        keypad().buttonPressed(button(name), '\0');
        // 0 ms makes a short press; more than 500 ms makes a long one.
        Thread.sleep(millis);
        keypad().buttonReleased(button(name), '\0');
        // the device sends the release 50 ms later
        Thread.sleep(100);
        sync();
    }

    // the commands of a screen, as its soft keys offer them
    static Vector commands(Displayable screen) throws Exception {
        // MIDP has no public way to list a screen's commands, so Displayable is read by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    // picks the command with this label from the soft key menu of the screen shown
    static void command(String label) throws Exception {
        Displayable screen = current();
        for (Object command : commands(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                // Sent through the display as the soft key would send it, then synced so the
                // action has run.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, screen);
                sync();
                return;
            }
        }
        throw new IllegalArgumentException(label);
    }

    // opens the settings menu with key 7 and chooses the item
    static void menu(String item) throws Exception {
        press("7");
        choose(item);
    }

    // the name of a track as the ticker shows it: no folder, no extension
    static String nameOf(Object track) {
        String path = (String) track;
        // "/a/mobile/audio/t0.mp3" gives "t0"; a path without a dot throws.
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    }

    // highlights the item of the list shown and presses select
    static void choose(String item) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // Highlighting alone runs nothing; the SELECT key makes the list act as on the
                // phone.
                list.setSelectedIndex(i, true);
                press("SELECT");
                return;
            }
        }
        throw new IllegalArgumentException(item);
    }

    // the items of the list shown
    static java.util.List<String> items() {
        List list = (List) current();
        java.util.List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    // types into the input form shown and picks one of its commands
    static void answer(String text, String command) throws Exception {
        ((TextField) ((Form) current()).get(0)).setString(text);
        command(command);
    }

    // waits until the events sent so far have been handled, and those that they sent in turn
    static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The outer call runs after the events queued so far, the inner one after whatever those
        // queued in turn.
        midlet.display.callSerially(() -> midlet.display.callSerially(done::countDown));
        // A stuck event queue ends the wait after 5 s without failing here; the assertions that
        // follow fail instead.
        done.await(5, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 10 s, polling every 20 ms; an exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    // a private field of the program's own objects, or a static one of a class
    static Object get(Object target, String name) throws Exception {
        // A Class as target reads a static field, for which field.get ignores the target;
        // getDeclaredField finds only fields of that exact class.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    // copies a test resource (/audio/one.mp3) to the phone's memory
    static void put(String path, String resource) throws Exception {
        // The resource comes from the test classpath; a missing one makes getResource return null
        // and this throw.
        put(path, Files.readAllBytes(Paths.get(Phone.class.getResource(resource).toURI())));
    }
}
