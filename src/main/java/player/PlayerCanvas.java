package player;

import com.zalvafen.RepeatKeyCanvas;
import com.zalvafen.FileAccess;
import com.zalvafen.InputForm;
import com.zalvafen.RecordStorage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/*
 * Main player screen: ticker, playlist, clock, volume and the settings menus.
 */
public final class PlayerCanvas extends RepeatKeyCanvas implements Runnable, PlayerListener,
        CommandListener {

    // Common for all sessions settings

    public static String skinDir = ""; // Directory with skin files

    // Internal members

    private LightPlayer midlet;           // Link to the midlet
    private Thread worker;                // Working thread
    private boolean active = true;        // Is player active
    private long lastActivity = System.currentTimeMillis(); // System time of last activity

    // Settings

    private Image digitsImage; // Image with digits sprites
    private Image volumeImage; // Image of volume
    private Image backgroundImage; // Image of background
    private Image seekImage; // Image of seek marker
    private Image lineImage; // Image of selection line
    private Image hintImage; // Image of hint
    private Image scrollMarkerImage; // Image of playlist scroll marker
    private String skinName = ""; // Selected skin
    /**
     * 0 and 1 are built-in skins; 2 and above are skin files from skinDir.
     */
    private int skinIndex = 0; // Selected skin index

    private int timeX; // Clock X position
    private int timeY; // Clock Y position
    private int volumeX; // Volume X position
    private int volumeY; // Volume Y position
    private int tickerX; // X position of ticker in skin
    private int tickerY; // Y position of ticker in skin
    private int tickerWidth; // Ticker width
    private int tickerHeight; // Ticker height
    private int playlistX; // X position of playlist in skin
    private int playlistY; // Y position of playlist in skin
    private int playlistWidth; // Playlist width in skin
    private int playlistHeight; // Playlist height in skin
    private int lineOffsetX; // X offset of selection line
    private int lineOffsetY; // Y offset of selection line
    private int seekX; // X coordinate of seek line in picture
    private int seekY; // Y coordinate of seek line in picture
    private int seekWidth; // Width of seek line
    private int scrollMarkerX; // Coordinate of marker in picture - X
    private int scrollMarkerY; // Coordinate of marker in picture - Y
    private int scrollMarkerHeight; // Height of scrollbar marker
    private int playTextColor; // Color of playlist text
    private int tickerTextColor; // Color of ticker text
    private int hintColor; // Color of hint background

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_LARGE); // Font to paint, to calculate size of text
    private int fontHeight = font.getHeight(); // Height of font
    /**
     * Also the step the ticker advances per paint.
     */
    private int charWidth = font.stringWidth("W"); // Width of char

    // Different

    private String tickerText = ""; // Text to display
    private String lastTickerText = ""; // Previous text to display
    /**
     * Pixels the ticker text is shifted left.
     */
    private int tickerOffset = 0; // Ticker offset
    private int screenState = 1; // State of the screen: 1 - building catalog, 2 - playlist
    private Vector tracks = new Vector(); // List of filenames
    private int selectedIndex; // Selected item cursor position
    private int topIndex; // Index of top list item
    private int visibleRows; // Number of visible rows
    private boolean showClock = false; // Show clock
    private boolean shuffle = false; // Shuffle is on
    private boolean autostart = false; // Autostart is on
    /**
     * When true, the next move action marks a track; when false, it inserts the marked one.
     */
    private boolean moveMode = true; // Move mode
    private int moveIndex = -1; // Previous index in move mode
    // Menus
    private List settingsMenu, folderMenu, playlistMenu, skinMenu,
            maskMenu;
    private boolean locked = false; // Global lock
    // Commands
    private Command closeSettingsCommand = new Command("Закрыть",
            Command.CANCEL, 0);
    private Command selectSettingsCommand = new Command("Выбрать", Command.OK,
            0);
    private Command closeFoldersCommand = new Command("Закрыть",
            Command.CANCEL, 0);
    private Command addFolderCommand = new Command("Добавить", Command.ITEM, 1);
    private Command deleteFolderCommand = new Command("Удалить", Command.ITEM,
            1);
    private Command closePlaylistsCommand = new Command("Закрыть",
            Command.CANCEL, 0);
    private Command loadPlaylistCommand = new Command("Загрузить", Command.ITEM,
            1);
    private Command savePlaylistCommand = new Command("Сохранить", Command.ITEM,
            1);
    private Command deletePlaylistCommand = new Command("Удалить", Command.ITEM,
            1);
    private Command closeSkinsCommand = new Command("Закрыть", Command.CANCEL, 0);
    private Command selectSkinCommand = new Command("Выбрать", Command.OK, 0);
    private Command closeMasksCommand = new Command("Закрыть", Command.CANCEL, 0);
    private Command addMaskCommand = new Command("Добавить", Command.ITEM, 1);
    private Command deleteMaskCommand = new Command("Удалить", Command.ITEM, 1);

    private boolean customFont = true; // Is custom font
    /**
     * Indexes of tracks as decimal strings, in playing order.
     */
    private Vector playOrder = new Vector(); // Order to play tracks
    private int orderPosition; // Position in order - like cursor
    private Command loadSavedListCommand = new Command("Загрузить",
            Command.ITEM, 1); // Command to open saved list in M3U view

    /**
     * The PlayerCanvas constructor. Loads configuration and starts the worker
     * thread.
     * 
     * @param midlet owning midlet
     */
    public PlayerCanvas(LightPlayer midlet) {
        this.midlet = midlet;
        // Load config and create thread
        setFullScreenMode(true);
        // Full-screen mode is set first because loadConfig picks the default skin by getWidth().
        loadConfig();
        // The worker starts after loadConfig because run() scans folderMenu and maskMenu, which
        // are built there.
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Recreate worker thread with config changes
     */
    private void restartWorker() {
        try {
            // Only one worker may run, because rebuildCatalog clears and refills the shared tracks
            // vector. join waits for the previous scan, and any autostart, to end.
            worker.join();
        } catch (InterruptedException e) {
        }
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * This procedure draws single number on screen
     * 
     * @param g graphics object to draw
     * @param x location - X
     * @param y location - Y
     * @return true if something was drawn
     */
    private boolean drawSprite(Graphics g, int sprite, int x, int y, boolean drawZero) {
        // The digits image holds 11 equal frames side by side, 0 to 10. With drawZero false, frame
        // 0 is not painted.
        Sprite digit = null;
        boolean result = false;

        // It does not paint digit if it is zero
        if (sprite != 0 ||
                drawZero) {
            // Define sprite structure
            digit = new Sprite(digitsImage, digitsImage.getWidth() / 11, digitsImage
                    .getHeight());
            digit.setFrame(sprite);
            digit.defineReferencePixel(0, 0);
            digit.setRefPixelPosition(x, y);
            // Paint
            digit.paint(g);
            result = true;
        }

        return result;
    }

    /**
     * This procedure draws time on screen
     * 
     * @param g graphics object to draw
     * @param time time to draw. -1 = sprite 10 in every position;
     *        Integer.MAX_VALUE = nothing; XXXX - time
     */
    private void drawTime(Graphics g, int time) {
        // Time is drawn as four digits at offsets 0, 10, 24 and 34. For example, 1405 draws 1, 4,
        // 0, 5, and -75 becomes "0075" with frame 10 in the first place.
        String digits = null;
        // Determine negative number (-0000)
        boolean isNegative = false;
        // Sprite 10 in every position
        if (time == -1) {
            drawSprite(g, 10, timeX, timeY, true);
            drawSprite(g, 10, timeX + 10, timeY, true);
            drawSprite(g, 10, timeX + 24, timeY, true);
            drawSprite(g, 10, timeX + 34, timeY, true);
            return;
        }
        if (time != Integer.MAX_VALUE) // If it is not a hidden time
        {
            if (time < 0) {
                isNegative = true;
            }
            // Obtain real digits and remove minus sign
            time = Math.abs(time);

            // Convert to string
            digits = time + "";
            while (digits.length() < 4) {
                digits = "0" +
                        digits;
            }

            // Put format
            if (isNegative) {
                drawSprite(g, 10, timeX, timeY, true);
            } else {
                drawSprite(g, Integer.parseInt(digits.substring(0, 1)), timeX,
                        timeY, true);
            }
            drawSprite(g, Integer.parseInt(digits.substring(1, 2)),
                    timeX + 10, timeY, true);
            drawSprite(g, Integer.parseInt(digits.substring(2, 3)),
                    timeX + 24, timeY, true);
            drawSprite(g, Integer.parseInt(digits.substring(3, 4)),
                    timeX + 34, timeY, true);
        } else {
            return;
        }
    }

    /**
     * Draw volume on screen
     * 
     * @param g graphics to draw
     * @param volPercent part of volume to draw, in percent
     */
    private void drawVolume(Graphics g, int volPercent) {
        if (volPercent > 100) {
            volPercent = 100;
        }
        if (volPercent < 0) {
            volPercent = 0;
        }
        // For example, 50% of a 60-pixel image shows 30 pixels. The clip is restored to the full
        // screen afterwards.
        int part = volPercent * volumeImage.getWidth() / 100;
        g.setClip(volumeX, 0, part, getHeight());
        g.drawImage(volumeImage, volumeX, volumeY,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Save all properties to file
     */
    public final void saveSettings() {
        RecordStorage profile = new RecordStorage("properties");
        Hashtable propertiesTable = new Hashtable();
        // Add properties to persistent storage
        if (shuffle == true) {
            propertiesTable.put("shuffle", "true");
        } else {
            propertiesTable.put("shuffle", "false");
        }
        if (autostart == true) {
            propertiesTable.put("autostart", "true");
        } else {
            propertiesTable.put("autostart", "false");
        }
        propertiesTable.put("skin", skinIndex + "");
        propertiesTable.put("skinname", skinName + "");
        profile.saveMap(propertiesTable);
        PlayerController.close();
        try {
            // Waits for a running scan to end after the player is closed.
            worker.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Exit application
     */
    private void exitApp() {
        midlet.quit();
    }

    /**
     * Procedure to save activity time and activate backlight
     */
    public final void onActivity() {
        lastActivity = System.currentTimeMillis();
        // The backlight flashes only on the change from inactive, so repeated presses do not
        // restart it. 3000000 ms is 3000 seconds.
        if (!active) {
            // Turn backlight on for 3000 seconds
            midlet.display.flashBacklight(3000000);
        }
        active = true;
    }

    /**
     * Procedure to save inactivity time and switch backlight off
     */
    public final void onInactive() {
        // This runs only while the canvas is shown, so the menus keep full light.
        if (isShown()) {
            lastActivity = System.currentTimeMillis();
            if (active) {
                // Turn backlight on for 1 seconds
                midlet.display.flashBacklight(1000);
            }
            active = false;
        }
    }

    /**
     * Run for worker thread. Load actual midlet state.
     */
    public final void run() {
        rebuildCatalog();
        // Start track if neccessary
        if (autostart) {
            playAt(0);
        }
    }

    /**
     * Load properties, folders and file mask from properties file or other
     * resources
     */
    private void loadConfig() {
        // Register this canvas in the engine
        PlayerController.listener = this;
        // The default skin depends on screen width: 176 or wider uses built-in 0, narrower uses 1.
        // A stored "skin" value replaces it.
        if (getWidth() >= 176) {
            skinIndex = 0;
        } else {
            skinIndex = 1;
        }

        // Set up menu
        folderMenu = new List("Папки", List.IMPLICIT);
        folderMenu.addCommand(closeFoldersCommand);
        folderMenu.addCommand(addFolderCommand);
        folderMenu.addCommand(deleteFolderCommand);
        folderMenu.setCommandListener(this);

        // Read folders from properties file
        RecordStorage foldersProperties = new RecordStorage("folders");
        String folders[] = foldersProperties.load();
        // Add stored folders to menu
        if (folders != null &&
                folders.length > 0) {
            for (int i = 0; i < folders.length; i++) {
                folderMenu.append(folders[i], null);
            }
        } else {
            // Default folders
            folderMenu.append("/a/mobile/audio/", null);
            folderMenu.append("/b/mobile/audio/", null);
            folderMenu.append("/c/mobile/audio/", null);
        }

        // Read settings from properties file
        RecordStorage properties = new RecordStorage("properties");
        Hashtable propertiesTable = properties.loadMap();
        // A missing key becomes "null" through + "", so absent settings read as false.
        if ((propertiesTable.get("shuffle") + "").equals("true")) {
            shuffle = true;
        }
        if ((propertiesTable.get("autostart") + "").equals("true")) {
            autostart = true;
        }
        try {
            // Without a stored "skin", the parse throws before skinName is read. That leaves the
            // width default and an empty name.
            skinIndex = Integer
                    .parseInt((propertiesTable.get("skin") + ""));
            skinName = propertiesTable.get("skinname") + "";
        } catch (Exception e) {
        }
        // Load skin data
        loadSkin();

        // Set up mask menu
        maskMenu = new List("Типы", List.IMPLICIT);
        maskMenu.addCommand(closeMasksCommand);
        maskMenu.addCommand(addMaskCommand);
        maskMenu.addCommand(deleteMaskCommand);
        maskMenu.setCommandListener(this);

        // Read masks from properties file
        RecordStorage masksProperties = new RecordStorage("masks");
        String masks[] = masksProperties.load(); // Entries of masks
        // Add stored masks to menu
        if (masks != null &&
                masks.length > 0) {
            for (int i = 0; i < masks.length; i++) {
                maskMenu.append(masks[i], null);
            }
        } else {
            // Default masks
            maskMenu.append("mp3", null);
            maskMenu.append("mp4", null);
            maskMenu.append("m4a", null);
        }
    }

    /**
     * Load skin to memory
     */
    private void loadSkin() {
        // Indexes 0 and 1 are jar skins. Index 1 picks the "128" variants of background, line and
        // definition; the other resources are shared.
        if (skinIndex < 2) // Skins from jar
        {
            customFont = true;
            // It is a skin
            String path = "";
            if (skinIndex == 1) // If it 128x128 we need other resources
            {
                path = "128";
            }
            // Load images and definitions
            InputStream is = null;
            // An IOException keeps whatever images were loaded before it.
            try {
                digitsImage = Image.createImage("/skin/digits.png");
                volumeImage = Image.createImage("/skin/volume.png");
                seekImage = Image.createImage("/skin/seek.png");
                hintImage = Image.createImage("/skin/hint.png");
                backgroundImage = Image.createImage("/skin/bg" + path +
                        ".png");
                lineImage = Image.createImage("/skin/line" + path +
                        ".png");
                scrollMarkerImage = Image.createImage("/skin/seekv.png");
                is = getClass().getResourceAsStream("/skin/define" + path +
                        ".txt");
                DataInputStream definitionFile = new DataInputStream(is);
                byte[] buffer = new byte[512];
                // The definition comes from a single read into 512 bytes.
                int len = definitionFile.read(buffer);
                String definition = new String(buffer, 0, len);
                is.close();

                // Load font
                is = getClass().getResourceAsStream("/skin/font.png");
                Image fontImage = Image.createImage(is);
                is.close();
                // Load font info file
                is = getClass().getResourceAsStream("/skin/font.txt");
                byte[] data = new byte[1024];
                is.read(data, 0, data.length);
                is.close();
                BitmapFont.load(fontImage, data);

                applySkinDefinition(definition);
            } catch (IOException exception) {
            }
        } else {
            // Load from MMC
            loadSkinFromStorage();
        }
    }

    /**
     * Load skin from memory card
     */
    private void loadSkinFromStorage() {
        // The .lps definition and the bg, ln, dgts, vlm, sk and hnt images are required. Any
        // failure among them falls back to a built-in skin below.
        try {
            // Load skin definition
            String path = skinDir +
                    skinName + ".lps";
            FileAccess skinFile = new FileAccess(path);
            byte[] skinData = skinFile.readAll();
            String definition = new String(skinData, 0, skinData.length);
            // Load images
            path = skinDir + skinName +
                    "bg.png";
            FileAccess file = new FileAccess(path);
            // Load from mmc
            byte[] imgData = file.readAll();
            // Clearing the field first drops its reference to the old image before the new one is
            // decoded.
            backgroundImage = null;
            backgroundImage = Image
                    .createImage(imgData, 0, imgData.length);

            // Load line
            path = skinDir + skinName +
                    "ln.png";
            file = new FileAccess(path);
            // Load from mmc
            imgData = file.readAll();
            lineImage = null;
            lineImage = Image.createImage(imgData, 0, imgData.length);

            // Load digits
            path = skinDir + skinName +
                    "dgts.png";
            file = new FileAccess(path);
            // Load from mmc
            imgData = file.readAll();
            digitsImage = null;
            digitsImage = Image.createImage(imgData, 0, imgData.length);

            // Load volume
            path = skinDir + skinName +
                    "vlm.png";
            file = new FileAccess(path);
            // Load from mmc
            imgData = file.readAll();
            volumeImage = null;
            volumeImage = Image.createImage(imgData, 0, imgData.length);

            // Load seek
            path = skinDir + skinName +
                    "sk.png";
            file = new FileAccess(path);
            // Load from mmc
            imgData = file.readAll();
            seekImage = null;
            seekImage = Image.createImage(imgData, 0, imgData.length);

            // Load hint
            path = skinDir + skinName +
                    "hnt.png";
            file = new FileAccess(path);
            // Load from mmc
            imgData = file.readAll();
            hintImage = null;
            hintImage = Image.createImage(imgData, 0, imgData.length);

            // Seek marker is not obligatory
            try {
                // The field is cleared first so a skin without skv.png draws no scroll marker
                // instead of keeping the previous skin's one.
                scrollMarkerImage = null;
                // Load scroll marker
                path = skinDir + skinName +
                        "skv.png";
                file = new FileAccess(path);
                // Load from mmc
                imgData = file.readAll();
                scrollMarkerImage = Image.createImage(imgData, 0, imgData.length);
            } catch (Exception e) {
            }

            // Bitmap font
            customFont = true;
            try {
                // Load font image
                path = skinDir + skinName + "fnt.png";
                file = new FileAccess(path);
                // Load from mmc
                imgData = file.readAll();
                Image fontImage = Image.createImage(imgData, 0, imgData.length);
                // Load font descriptor
                file = new FileAccess(skinDir + skinName + "fnt.txt");
                // Load from mmc
                InputStream is = file.openStream();
                byte[] data = new byte[1024];
                is.read(data, 0, data.length);
                file.closeStream(is);
                BitmapFont.load(fontImage, data);
            } catch (Exception e) {
                customFont = false;
                // Without a bitmap font, rows are spaced by the taller of the selection line and
                // the system font.
                BitmapFont.glyphHeight = Math.max(lineImage.getHeight(), fontHeight);
                BitmapFont.clear();
            }
            applySkinDefinition(definition);
        } catch (Exception ex) {
            // Broken skin: use the built-in one for this screen
            skinIndex = getWidth() >= 176 ? 0 : 1;
            loadSkin();
        }
    }

    /**
     * Apply skin definition to memory
     * 
     * @param definition skin definition text, one "key:value" pair per line
     */
    private void applySkinDefinition(String definition) {
        // Parse screen description
        Hashtable skinDefinition = new Hashtable();
        while (definition.length() != 0) {
            // Find LF
            int endLine = definition.indexOf('\n');
            String param;
            if (endLine != -1) {
                // Cut line
                param = definition.substring(0, endLine).trim();
                // Split rest
                definition = definition.substring(endLine +
                        1);
            } else {
                param = definition.trim();
                definition = "";
            }
            // Add to table
            int equals = param.indexOf(':');
            if (equals != -1) {
                String key = param.substring(0, equals);
                param = param.substring(equals +
                        1);
                skinDefinition.put(key, param);
            }
        }

        // Every required key goes through get() + "", so a missing key parses "null" and throws
        // NumberFormatException. The storage loader catches that and falls back to a built-in
        // skin.
        timeX = Integer.parseInt((skinDefinition.get("timex") + ""));
        timeY = Integer.parseInt((skinDefinition.get("timey") + ""));
        volumeX = Integer.parseInt((skinDefinition.get("volumex") + ""));
        volumeY = Integer
                .parseInt((skinDefinition.get("volumey") + ""));
        tickerX = Integer
                .parseInt((skinDefinition.get("tickerx1") + ""));
        tickerY = Integer
                .parseInt((skinDefinition.get("tickery1") + ""));
        // Both ends are inclusive: tickerx1 10 and tickerx2 165 give a width of 156.
        tickerWidth = Integer.parseInt((skinDefinition
                .get("tickerx2") + "")) -
                tickerX + 1;
        tickerHeight = Integer.parseInt((skinDefinition
                .get("tickery2") + "")) -
                tickerY + 1;
        playlistX = Integer.parseInt((skinDefinition
                .get("playlistx1") + ""));
        playlistY = Integer.parseInt((skinDefinition
                .get("playlisty1") + ""));
        playlistWidth = Integer.parseInt((skinDefinition
                .get("playlistx2") + "")) -
                playlistX + 1;
        playlistHeight = Integer.parseInt((skinDefinition
                .get("playlisty2") + "")) -
                playlistY + 1;
        // The offsets are stored negated. drawPlaylist subtracts them, so the selection line lands
        // at playlistX plus offsetlinex.
        lineOffsetX = -Integer.parseInt((skinDefinition
                .get("offsetlinex") + ""));
        lineOffsetY = -Integer.parseInt((skinDefinition
                .get("offsetliney") + ""));
        seekX = Integer.parseInt((skinDefinition.get("seekx1") + ""));
        seekY = Integer.parseInt((skinDefinition.get("seeky1") + ""));
        // The marker's own width is excluded, so at 100% its right edge sits on seekx2. For
        // example, seekx1 20, seekx2 119 and a 6-pixel marker give 100 - 6 = 94, and full progress
        // draws the marker from 114 to 119.
        seekWidth = Integer.parseInt((skinDefinition
                .get("seekx2") + "")) -
                seekX + 1 - seekImage.getWidth();
        // seeky2 is parsed only so that a missing or malformed value fails like the others; the
        // result is not kept.
        Integer.parseInt((skinDefinition.get("seeky2") + ""));
        // Colors are decimal integers, for example 16777215 for 0xFFFFFF.
        playTextColor = Integer.parseInt((skinDefinition
                .get("playtextcolor") + ""));
        tickerTextColor = Integer.parseInt((skinDefinition
                .get("tickertextcolor") + ""));
        hintColor = Integer.parseInt((skinDefinition
                .get("hintcolor") + ""));
        // The scroll marker keys are optional. A missing one stops at that key and keeps the
        // values assigned so far.
        try {
            scrollMarkerX = Integer.parseInt((skinDefinition
                    .get("seekvx1") + ""));
            scrollMarkerY = Integer.parseInt((skinDefinition
                    .get("seekvy1") + ""));
            Integer.parseInt((skinDefinition.get("seekvy2") + ""));
            scrollMarkerHeight = Integer.parseInt((skinDefinition
                    .get("seekvy2") + "")) -
                    scrollMarkerY + 1;
        } catch (Exception e) {
        }

        // This needs BitmapFont.glyphHeight from the font loaded before this call. A 120-pixel
        // playlist with 15-pixel glyphs shows 8 rows.
        visibleRows = playlistHeight / BitmapFont.glyphHeight;
    }

    /**
     * Periodic update of the screen
     */
    public final void onTick() {
        // Switch to inactive state after 30 seconds without activity
        if (System.currentTimeMillis() - lastActivity > 30000) {
            // onInactive is called on every tick after the timeout, but it flashes only on the
            // change from active.
            onInactive();
        }
        repaint();
    }

    /**
     * The method is called when a key is released before it repeats.
     * 
     * @param keyCode keycode of pressed key
     */
    public final void onShortPress(int keyCode) {
        // Map special hardware keys
        if (keyCode == -100) {
            keyCode = KEY_POUND;
        }
        if (keyCode == -101) {
            keyCode = KEY_STAR;
        }
        // Codes -102 and -106 are remapped by LightPlayer properties. An unknown value leaves the
        // code unchanged.
        if (keyCode == -102) {
            if (LightPlayer.smartProperty.equals("next")) {
                keyCode = -5;
            } else if (LightPlayer.smartProperty.equals("prior")) {
                keyCode = -2;
            } else if (LightPlayer.smartProperty.equals("stop")) {
                keyCode = KEY_NUM0;
            } else if (LightPlayer.smartProperty.equals("play")) {
                keyCode = KEY_NUM5;
            }
        } else if (keyCode == -106) {
            if (LightPlayer.handsProperty.equals("next")) {
                keyCode = -5;
            } else if (LightPlayer.handsProperty.equals("prior")) {
                keyCode = -2;
            } else if (LightPlayer.handsProperty.equals("stop")) {
                keyCode = KEY_NUM0;
            } else if (LightPlayer.handsProperty.equals("play")) {
                keyCode = KEY_NUM5;
            }
        }

        // Ignore key codes that have no game action mapping
        try {
            // getGameAction throws IllegalArgumentException for invalid key codes. Such presses
            // are dropped before they count as activity.
            getGameAction(keyCode);
        } catch (Exception ex) {
            return;
        }

        // While locked, short presses do nothing, not even wake the backlight.
        if (!locked) {
            onActivity();
            // Number keys are checked before game actions where the order matters, since a device
            // may also map number keys to game actions.
            if (keyCode == KEY_NUM0) {
                tickerText = "";
                PlayerController.close();
                return;
            }
            if (getGameAction(keyCode) == FIRE) {
                playAt(selectedIndex);
                return;
            }
            if (keyCode == -5) {
                playNext();
                return;
            }
            if (keyCode == -2) {
                playPrevious();
                return;
            }
            if (keyCode == KEY_NUM1) {
                PlayerController.toggleMute();
                return;
            }
            if (keyCode == KEY_NUM3) {
                togglePause();
                return;
            }
            if (getGameAction(keyCode) == LEFT) {
                PlayerController.seekBackward();
                return;
            }
            if (getGameAction(keyCode) == RIGHT) {
                PlayerController.seekForward();
                return;
            }
            if (getGameAction(keyCode) == DOWN) {
                selectNext();
                return;
            }
            if (getGameAction(keyCode) == UP) {
                selectPrevious();
                return;
            }
            // Key 9 is consumed here; its long press toggles the lock.
            if (keyCode == KEY_NUM9) {
                return;
            }
            if (keyCode == -23) {
                showSettings();
                return;
            }
            if (keyCode == KEY_NUM7) {
                showSettings();
                return;
            }
            if (keyCode == KEY_STAR) {
                PlayerController.volumeDown();
                return;
            }
            if (keyCode == KEY_POUND) {
                PlayerController.volumeUp();
                return;
            }
        }
    }

    /**
     * Get all key repeats
     */
    public final void onRepeat(int keyCode) {
        // Repeats arrive with raw codes, so -101 and -100 are matched alongside star and pound.
        if (!locked) {
            onActivity();
            if (keyCode == KEY_STAR || keyCode == -101) {
                PlayerController.volumeDown();
                return;
            }
            if (keyCode == KEY_POUND || keyCode == -100) {
                PlayerController.volumeUp();
                return;
            }
            if (getGameAction(keyCode) == RIGHT) {
                PlayerController.seekForward();
                return;
            }
            if (getGameAction(keyCode) == LEFT) {
                PlayerController.seekBackward();
                return;
            }
        }
    }

    /**
     * The method is called once when a key is held down for half a second.
     * 
     * @param keyCode keycode of pressed key
     */
    public final void onLongPress(int keyCode) {
        onActivity();
        // Exit on a long 0 and the lock on a long 9 work even while locked.
        if (keyCode == KEY_NUM0) {
            exitApp();
            return;
        }
        if (keyCode == -23 && !locked) {
            showClock = !showClock;
            return;
        }
        if (keyCode == KEY_NUM7 && !locked) {
            showClock = !showClock;
            return;
        }
        if (keyCode == KEY_NUM9) {
            locked = !locked;
            // Locking dims the screen at once.
            if (locked) {
                onInactive();
            }
        }
    }

    /**
     * This method is called immediately after player has changed its state.
     * 
     * @param player "Sender"
     * @param event string containing the event
     * @param eventData object containing additional information about the
     *        event
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // END_OF_MEDIA advances through the play order. After the last track it wraps to position
        // 0, reshuffled when shuffle is on.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // Track finished, play the next one
            playNext();
        }
    }

    /**
     * Paint the player screen.
     */
    public final void paint(Graphics g) {
        // Erase background
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Put background
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Paint splash or ticker
        drawTicker(g);

        // Paint playlist
        drawPlaylist(g);

        // Paint clock and other stuff depending on state
        int time = -1;
        int volume = 100;
        // State 1 blinks time and volume together. In state 2, a closed player shows the track
        // count (37 as 0037), and a started player shows remaining time and the seek marker. Other
        // states blink.
        switch (screenState) {
            case 1: // Blinking zero time
                if (getTickCount() % 2 == 0) {
                    time = -1;
                    volume = 100;
                } else {
                    time = Integer.MAX_VALUE;
                    volume = 0;
                }
                break;
            case 2: // Depending on player state
                if (PlayerController.getState() == Player.CLOSED) {
                    // Number of tracks
                    time = tracks.size();

                    volume = 100;
                } else if (PlayerController.getState() == Player.STARTED) {
                    // Current playing time
                    time = PlayerController.getRemainingTime();

                    volume = PlayerController.getVolume();
                    drawSeekMarker(g);
                } else if (getTickCount() % 2 == 0) // Blinking time
                {
                    time = PlayerController.getRemainingTime();

                    volume = PlayerController.getVolume();
                    drawSeekMarker(g);
                } else {
                    time = -1;
                    volume = 0;
                }
                break;
        }

        // show clock if needed
        if (showClock) {
            // The clock replaces the time as hours * 100 + minutes, so 14:05 becomes 1405. The
            // volume stays as computed.
            Calendar now = Calendar.getInstance();
            int hours = now.get(Calendar.HOUR_OF_DAY);
            int minutes = now.get(Calendar.MINUTE);
            time = hours * 100 + minutes;
        }

        // Paint time and volume
        drawTime(g, time);
        drawVolume(g, volume);

        // Show hint together with the clock
        if (showClock) {
            g.setColor(hintColor);
            // A box in hintColor, offset 4 pixels down and right, is drawn behind the hint.
            g.fillRect((getWidth() - hintImage.getWidth()) / 2 + 4,
                    (getHeight() - hintImage.getHeight()) / 2 + 4,
                    hintImage.getWidth(), hintImage.getHeight());
            g.drawImage(hintImage,
                    (getWidth() - hintImage.getWidth()) / 2,
                    (getHeight() - hintImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw ticker on screen
     * 
     * @param g
     *        graphics to draw
     */
    private void drawTicker(Graphics g) {
        g.setClip(tickerX, tickerY, tickerWidth, tickerHeight);
        g.setColor(tickerTextColor);
        g.setFont(font);

        // If text sufficient
        int tickerLen = font.stringWidth(tickerText + "     ");

        // The offset restarts for new text, and once it would pass the text plus gap. At that
        // point the second copy sits where the first began.
        if (!tickerText.equals(lastTickerText) ||
                tickerOffset + charWidth >= tickerLen) {
            tickerOffset = 0;
        }
        if (tickerLen <= tickerWidth) {
            g.drawString(tickerText, tickerX,
                    tickerY + (tickerHeight - fontHeight) / 2,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            // Two copies are drawn so the scroll continues without a blank stretch.
            g.drawString(tickerText + "     " + tickerText, tickerX
                    - tickerOffset, tickerY + (tickerHeight -
                    fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, getWidth(), getHeight());

        // Shift coordinates for next time
        lastTickerText = tickerText;
        // The ticker moves one "W" width per paint.
        tickerOffset += charWidth;
    }

    /**
     * Draw playlist on screen
     * 
     * @param g
     *        graphics to draw
     */
    private void drawPlaylist(Graphics g) {
        if (screenState == 2 &&
                tracks.size() > 0) {
            g.setColor(playTextColor);
            int screenY = playlistY;
            for (int i = topIndex; i < Math.min(tracks.size(), topIndex
                    + visibleRows); i++) {
                if (i == selectedIndex) {
                    // The selection line gets its own clip, widened by the offsets on each side.
                    // The row is then clipped to the line image height.
                    g.setClip(playlistX - lineOffsetX, screenY -
                            lineOffsetY, playlistWidth + lineOffsetX * 2,
                            playlistHeight + lineOffsetY * 2);
                    g.drawImage(lineImage, playlistX - lineOffsetX,
                            screenY - lineOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(playlistX, screenY, playlistWidth,
                        lineImage.getHeight());

                // Track file name without folder
                String track = tracks.elementAt(i) + "";
                // For example, "/a/mobile/audio/my.song.mp3" shows as "my.song".
                String trackCaption = track.substring(track.lastIndexOf('/') +
                        1);
                // Remove extension
                int pos = trackCaption.lastIndexOf('.');
                if (pos != -1) {
                    trackCaption = trackCaption.substring(0, pos);
                }

                // Paint text with system or bitmap font
                if (!customFont) {
                    g.drawString(trackCaption, playlistX, screenY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    BitmapFont.drawText(g, trackCaption, playlistX,
                            screenY, 0);
                }

                // Both fonts step rows by BitmapFont.glyphHeight.
                screenY += BitmapFont.glyphHeight;
            }

            g.setClip(0, 0, getWidth(), getHeight());
            // Draw scrollbar marker
            drawScrollMarker(g);
        }
    }

    /**
     * Draw position of scroll marker
     * 
     * @param g graphics to draw
     */
    private void drawScrollMarker(Graphics g) {
        // Check marker exists
        if (scrollMarkerImage != null) {
            int scrollLocation;
            // A single track would divide by zero, so it is placed at mid-height. With height 100,
            // a 10-pixel marker, 11 tracks and index 5, the marker sits 45 pixels down.
            if (tracks.size() > 1) {
                scrollLocation = scrollMarkerY + (selectedIndex *
                        (scrollMarkerHeight - scrollMarkerImage.getHeight())) /
                        (tracks.size() - 1);
            } else {
                scrollLocation = scrollMarkerY + scrollMarkerHeight / 2;
            }
            g.drawImage(scrollMarkerImage, scrollMarkerX, scrollLocation,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw position of seek marker
     * 
     * @param g
     *        graphics to draw
     */
    private void drawSeekMarker(Graphics g) {
        // Progress is a percentage: width 94 at 50% gives 47.
        int offset = (seekWidth * PlayerController.getProgress()) / 100;
        g.drawImage(seekImage, seekX + offset, seekY, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Scan subfolders for files to fill track list
     * 
     * @param folder name to scan
     */
    private void scanFolder(String folder) {
        FileAccess folderHandler = new FileAccess(folder);

        // Get entries from the file system:
        String[] entries = folderHandler.list();
        if (entries == null) {
            return;
        }

        // Process
        for (int j = 0; j < entries.length; j++) {
            // Directory entries end with "/" and are scanned recursively. Each entry is used as a
            // full path, both for recursion and as a track name.
            if (!entries[j].endsWith("/")) {
                // Check is it file with corresponding extension
                for (int i = 0; i < maskMenu.size(); i++) {
                    // The match ignores case. A file matching several masks is added once per
                    // match.
                    if (entries[j].toUpperCase().endsWith(
                            "." + maskMenu.getString(i).toUpperCase())) {
                        tracks.addElement(entries[j]);
                    }
                }
            } else {
                scanFolder(entries[j]);
            }
        }
    }

    /**
     * Fill playlist using information from folders
     */
    private void rebuildCatalog() {
        // This runs on the worker thread. State 1 hides the playlist and blinks the display while
        // tracks is cleared and refilled.
        PlayerController.close();
        tickerText = "Создание каталога...";

        // Change state
        screenState = 1;
        topIndex = 0;
        selectedIndex = 0;
        tracks.removeAllElements();
        // A failing folder ends the scan, and the tracks found so far are kept.
        try {
            for (int i = 0; i < folderMenu.size(); i++) {
                scanFolder(folderMenu.getString(i) + "");
            }
        } catch (Exception ex) {
        }
        // Build new play order
        buildPlayOrder();
        if (tracks.size() == 0) {
            tickerText = "Каталог пуст";
        } else {
            tickerText = "";
        }

        // Change state
        screenState = 2;
        onActivity();
    }

    /**
     * Build play order to play all tracks in list
     */
    private void buildPlayOrder() {
        orderPosition = 0;
        playOrder.removeAllElements();
        if (tracks.size() > 0) {
            Vector ordered = new Vector();
            for (int i = 0; i < tracks.size(); i++) {
                // The play order holds track indexes as decimal strings. playAt looks positions up
                // with track + "" and parses them back, so any change to tracks must be followed
                // by buildPlayOrder.
                ordered.addElement("" + i);
            }
            if (shuffle) {
                // Pick remaining tracks in random order
                Random rnd = new Random(System.currentTimeMillis());
                for (int i = 0; i < tracks.size(); i++) {
                    // The division comes before Math.abs because Math.abs(Integer.MIN_VALUE) would
                    // stay negative.
                    int delta = Math.abs(rnd.nextInt() / 1000);
                    // delta is at most 2147483, because Integer.MIN_VALUE / 1000 is -2147483.
                    // Dividing by 2147484 therefore keeps index below ordered.size(). With 10
                    // tracks left and delta 2147483, index is 21474830 / 2147484 = 9.
                    int index = (int) (((long) delta * ordered.size()) / 2147484);
                    playOrder.addElement(ordered.elementAt(index));
                    ordered.removeElementAt(index);
                }
            } else {
                // Just save ordered tracks
                playOrder = ordered;
            }
        }
    }

    /**
     * Play track file with specific index (or move index pos)
     * 
     * @param track index to play
     */
    private void playAt(int track) {
        // Codes: 0 or more plays that track index, -1 replays the current order position, -2 steps
        // forward and -3 steps back.
        switch (track) {
            case -2: // Next
                orderPosition++;
                break;
            case -3: // Previous
                orderPosition--;
                break;
        }
        // Stepping past either end rebuilds the order. That resets the position to 0 and
        // reshuffles when shuffle is on, so next after the last track and previous before the
        // first both land on position 0.
        if (orderPosition >= tracks.size() ||
                orderPosition < 0) {
            buildPlayOrder();
        }
        if (track >= 0) {
            // Position of the track in play order
            orderPosition = playOrder.indexOf(track + "");

        }
        if (tracks.size() > 0) {
            track = Integer.parseInt(playOrder.elementAt(orderPosition)
                    + "");
            PlayerController.open(tracks.elementAt(track) + "");

            tickerText = PlayerController.getTrackName(); // Track caption
            String extraInfo = PlayerController.getMetadataText();
            // Metadata is appended in brackets only when it is not empty.
            if (!extraInfo.equals("")) {
                tickerText += " [" +
                        extraInfo + "]";
            }
        }
    }

    /**
     * Pause track
     */
    private static void togglePause() {
        // A started player is paused; any other open state is resumed. A closed player is left
        // alone and starts only through FIRE.
        if (PlayerController.getState() == Player.STARTED) {
            PlayerController.stop();
        } else if (PlayerController.getState() != Player.CLOSED) {
            PlayerController.play();
        }
    }

    /**
     * Play the track at the current play order position
     */
    public final void playCurrent() {
        try {
            playAt(-1);
        } catch (Exception ex) {
        }
    }

    /**
     * Select next track in playlist
     */
    private void selectNext() {
        if (tracks.size() > 0) {
            selectedIndex++;
            // Past the last track the cursor wraps to the first. Otherwise the window scrolls one
            // row once the cursor passes its bottom.
            if (selectedIndex > tracks.size() -
                    1) {
                selectedIndex = 0;
                topIndex = 0;
            } else if (selectedIndex > topIndex + visibleRows -
                    1) {
                topIndex++;
            }
        }
    }

    /**
     * Play next track in play order
     */
    private void playNext() {
        playAt(-2);
    }

    /**
     * Select previous track in playlist
     */
    private void selectPrevious() {
        if (tracks.size() > 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                // The cursor wraps to the last track with the window ending on it: 20 tracks and 8
                // rows give topIndex 12.
                selectedIndex = tracks.size() - 1;
                topIndex = Math.max(selectedIndex - visibleRows + 1, 0);
            } else if (selectedIndex < topIndex) {
                topIndex--;
            }
        }
    }

    /**
     * Play previous track, or restart the current one when past the middle
     */
    private void playPrevious() {
        // Before the middle of a track, this goes to the previous one; from the middle on, it
        // restarts the current one.
        if (PlayerController.getProgress() < 50) {
            playAt(-3);
        } else {
            playAt(-1);
        }
    }

    /**
     * Show settings menu
     */
    private void showSettings() {
        // The menu is rebuilt each time so its labels show the current modes.
        settingsMenu = new List("Свойства", List.IMPLICIT);
        settingsMenu.append("Удалить", null);
        if (moveMode) {
            settingsMenu.append("Выделить", null);
        } else {
            settingsMenu.append("Вставить", null);
        }
        settingsMenu.append("Список", null);
        settingsMenu.append("Папки", null);
        settingsMenu.append("Оболочка", null);
        if (!shuffle) {
            settingsMenu.append("Shuffle: выкл.", null);
        } else {
            settingsMenu.append("Shuffle: вкл.", null);
        }
        if (!autostart) {
            settingsMenu.append("Автостарт: выкл.", null);
        } else {
            settingsMenu.append("Автостарт: вкл.", null);
        }
        settingsMenu.append("Типы", null);
        settingsMenu.append("О программе...", null);
        settingsMenu.append("Выход", null);
        settingsMenu.addCommand(closeSettingsCommand);
        settingsMenu.addCommand(selectSettingsCommand);
        settingsMenu.setCommandListener(this);
        settingsMenu.setSelectCommand(selectSettingsCommand);
        midlet.display.setCurrent(settingsMenu);
    }

    /**
     * Return to the player screen
     */
    private void showMain() {
        // Transient menus are dropped. folderMenu and maskMenu stay because they hold the
        // configuration.
        skinMenu = null;
        playlistMenu = null;
        settingsMenu = null;
        midlet.display.setCurrent(this);
    }

    /**
     * This method is called when some command is executed in the midlet. Each
     * Displayable object (e.g. List, TextBox, Alert, Form, and Canvas) can have
     * its own set of several commands which are added to the object by calling
     * addCommand() method.
     * 
     * @param command command, which should be executed
     * @param displayable object where the reference to the particular Command
     *        object is
     */
    public final void commandAction(Command command, Displayable displayable) {
        int pos;
        if (command == closeSettingsCommand) {
            showMain();
            return;
        }
        // Settings menu commands
        if (command == selectSettingsCommand) {
            // The cases follow the append order in showSettings. Adding or moving an item there
            // needs the same change here.
            switch (settingsMenu.getSelectedIndex()) {
                case 0: // Remove track
                    if (tracks.size() > 0) {
                        // Removing a track shifts later indexes, so the play order is rebuilt.
                        // When the last row is removed, the cursor moves to the new last row and
                        // that row becomes the top.
                        tracks.removeElementAt(selectedIndex);
                        if (selectedIndex >= tracks.size()) {
                            selectedIndex = tracks.size() - 1;
                            topIndex = selectedIndex;
                        }
                        buildPlayOrder();
                    }
                    showMain();
                    break;
                case 1: // Move track
                    if (tracks.size() > 0) {
                        // Moving takes two steps. The first pick marks moveIndex, the second moves
                        // that track to the cursor. moveMode also switches the menu label.
                        if (moveMode) {
                            moveIndex = selectedIndex;
                        } else {
                            String item = tracks.elementAt(moveIndex)
                                    + "";
                            tracks.removeElementAt(moveIndex);
                            tracks.insertElementAt(item, selectedIndex);
                        }
                        moveMode = !moveMode;
                    }
                    showMain();
                    break;
                case 2: // Open playlist
                    // Set up menu
                    playlistMenu = new List("Список", List.IMPLICIT);
                    playlistMenu.append("[M3U]", null);
                    // Add saved playlists
                    String[] items = RecordStorage.listStores();
                    if (items != null) {
                        for (int i = 0; i < items.length; i++) {
                            if (!items[i].equals("folders") &&
                                    !items[i].equals("properties") &&
                                    !items[i].equals("masks")) {
                                RecordStorage playlist = new RecordStorage(items[i]);
                                String[] rec = playlist.load();
                                if (rec != null && rec.length > 0) {
                                    playlistMenu.append(items[i], null);
                                }
                            }
                        }
                    }
                    playlistMenu.addCommand(closePlaylistsCommand);
                    playlistMenu.addCommand(loadPlaylistCommand);
                    playlistMenu.addCommand(savePlaylistCommand);
                    playlistMenu.addCommand(deletePlaylistCommand);
                    playlistMenu.setCommandListener(this);
                    playlistMenu.setSelectCommand(loadPlaylistCommand);
                    midlet.display.setCurrent(playlistMenu);
                    break;
                case 3: // Show folders
                    midlet.display.setCurrent(folderMenu);
                    break;
                case 4: // Select skin
                    // Set up menu
                    skinMenu = new List("Оболочка", List.IMPLICIT);
                    skinMenu.addCommand(closeSkinsCommand);
                    skinMenu.addCommand(selectSkinCommand);
                    skinMenu.setCommandListener(this);
                    skinMenu.setSelectCommand(selectSkinCommand);
                    // Built-in skins and skin files
                    skinMenu.append("176*220", null);
                    skinMenu.append("128*128", null);
                    FileAccess dir = new FileAccess(skinDir);
                    String[] files = dir.list();
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (files[i].toUpperCase().endsWith(".LPS")) {
                            // The name keeps neither the folder nor ".lps", and
                            // loadSkinFromStorage adds skinDir back. Only entries listed directly
                            // in skinDir appear.
                            String name = files[i].substring(files[i]
                                    .lastIndexOf('/') +
                                    1);
                            name = name.substring(0, name.lastIndexOf('.'));
                            skinMenu.append(name, null);
                        }
                    }
                    midlet.display.setCurrent(skinMenu);
                    break;
                case 5: // Toggle shuffle
                    shuffle = !shuffle;
                    // Rebuilding the order also resets the order position to 0.
                    buildPlayOrder();
                    showMain();
                    break;
                case 6: // Toggle autostart
                    autostart = !autostart;
                    showMain();
                    break;
                case 7: // Show masks
                    midlet.display.setCurrent(maskMenu);
                    break;
                case 8: // About
                    LightPlayer.showSplash(midlet.display, settingsMenu, true);
                    break;
                case 9: // Exit
                    exitApp();
                    break;
            }
            return;
        }
        // Folder menu commands
        if (command == closeFoldersCommand) {
            // Save to properties
            String foldersList[] = new String[folderMenu.size()];
            for (int i = 0; i < folderMenu.size(); i++) {
                foldersList[i] = folderMenu.getString(i)
                        + "";
            }
            RecordStorage properties = new RecordStorage("folders");
            properties.save(foldersList);
            midlet.display.setCurrent(settingsMenu);
            // restartWorker rescans with the saved folder list. It first waits for any running
            // scan, so this command blocks until that scan ends.
            restartWorker();
            return;
        }
        if (command == deleteFolderCommand) {
            if ((pos = folderMenu.getSelectedIndex()) != -1) {
                folderMenu.delete(pos);
            }
            return;
        }
        if (command == addFolderCommand) {
            new InputForm(1, midlet.display, this,
                    "Новая папка", "/x/mobile/audio/", 2, true);
            return;
        }
        // Playlist commands
        if (command == closePlaylistsCommand) {
            showMain();
            return;
        }
        if (command == savePlaylistCommand) {
            new InputForm(2, midlet.display, this,
                    "Имя списка", "", 2, true);
            return;
        }
        if (command == loadPlaylistCommand) {
            if ((pos = playlistMenu.getSelectedIndex()) != -1) {
                // M3U list
                if (pos == 0) {
                    // Position 0 is the fixed M3U entry. It opens the file browser instead of a
                    // store.
                    showPlaylists();
                    return;
                }
                topIndex = 0;
                selectedIndex = 0;
                tracks.removeAllElements();
                RecordStorage playlist = new RecordStorage(
                        playlistMenu.getString(pos) +
                                "");
                String[] items = playlist.load();
                for (int i = 0; i < items.length; i++) {
                    tracks.addElement(items[i]);
                }
                buildPlayOrder();
                showMain();
                return;
            }
        }
        if (command == deletePlaylistCommand) {
            if ((pos = playlistMenu.getSelectedIndex()) != -1) {
                // The M3U entry at position 0 is not a store, so it is never deleted.
                if (pos != 0) {
                    RecordStorage.deleteStore(playlistMenu.getString(pos)
                            + "");
                    playlistMenu.delete(pos);
                }
            }
            return;
        }
        // Skin selection commands
        if (command == closeSkinsCommand) {
            showMain();
            return;
        }
        if (command == selectSkinCommand) {
            if ((pos = skinMenu.getSelectedIndex()) != -1) {
                // The new skin may show a different number of rows, so the selected track is put
                // at the top of the window to keep it visible.
                topIndex = selectedIndex;
                // Menu positions 0 and 1 are the built-in skins and match loadSkin's skinIndex <
                // 2. File skins start at 2.
                skinIndex = pos;
                skinName = skinMenu.getString(pos) + "";
                loadSkin();
                showMain();
                return;
            }
        }
        // Mask selection commands
        if (command == closeMasksCommand) {
            // Save masks to properties
            RecordStorage properties = new RecordStorage("masks");
            String masksList[] = new String[maskMenu.size()];
            for (int i = 0; i < maskMenu.size(); i++) {
                masksList[i] = maskMenu.getString(i)
                        + "";
            }
            properties.save(masksList);
            midlet.display.setCurrent(settingsMenu);
            // The new mask list takes effect through a full rescan, with the same wait as for
            // folders.
            restartWorker();
            return;
        }
        if (command == addMaskCommand) {
            new InputForm(3, midlet.display, this,
                    "Новый тип", "", 2, true);
            return;
        }
        if (command == deleteMaskCommand) {
            if ((pos = maskMenu.getSelectedIndex()) != -1) {
                maskMenu.delete(pos);
            }
            return;
        }
        if (command == loadSavedListCommand) {
            // Only the M3U list built in showPlaylists carries this command, so the current screen
            // is that List.
            List current = (List) midlet.display.
                    getCurrent();
            pos = current.getSelectedIndex();
            if (pos != -1) {
                // Root prefix of the playlist path, added to every entry
                String folder = current.getString(pos).substring(0, 2);
                FileAccess file = new FileAccess(current.getString(pos));
                topIndex = 0;
                selectedIndex = 0;
                tracks.removeAllElements();
                InputStream is = file.openStream();
                String[] items = PlayerController.readPlaylist(is);
                file.closeStream(is);
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        tracks.addElement(folder + items[i]);
                    }
                }
                buildPlayOrder();
            }
            showMain();
            return;
        }
    }

    /**
     * This procedure is called when dialog window is closed with some certain
     * result
     * 
     * @param id dialog identifier: 1 - folder, 2 - playlist, 3 - mask
     * @param result parameter specifies the code of button used to dismiss the
     *        dialog, 1 when confirmed
     * @param value entered text
     */
    public final void onDialogResult(int id, int result, String value) {
        // The ids match the InputForm calls in commandAction.
        switch (id) {
            case 1: // Folder
                if (result == 1) {
                    folderMenu.append(value, null);
                    return;
                }
                break;
            case 2: // Playlist
                // The settings stores' names are not for playlists
                if (result == 1 && !value.equals("folders") &&
                        !value.equals("properties") &&
                        !value.equals("masks")) {
                    RecordStorage playlist = new RecordStorage(value);
                    String[] items = new String[tracks.size()];
                    for (int i = 0; i < tracks.size(); i++) {
                        items[i] = tracks.elementAt(i)
                                + "";
                    }
                    playlist.save(items);
                    showMain();
                    return;
                }
                break;
            case 3: // Mask
                if (result == 1) {
                    maskMenu.append(value, null);
                    return;
                }
                break;
        }
    }

    /**
     * Scan file system for playlist files
     */
    private void collectPlaylists(List listMenu, String folder) {
        FileAccess dir = new FileAccess(folder);
        // Get entries from the file system:
        String[] entries = dir.list();
        if (entries == null) {
            return;
        }
        // Process
        for (int j = 0; j < entries.length; j++) {
            if (entries[j].endsWith("/")) {
                collectPlaylists(listMenu, entries[j]);
            } else
                // We are sure param is a file
                if (entries[j].toUpperCase().endsWith(".M3U")) {
                    // The match ignores case, and subfolders are searched recursively.
                    listMenu.append(entries[j], null);
                }
        }
    }

    /**
     * Show M3U files in all folders
     */
    private void showPlaylists() {
        // Prepare menu
        List listMenu = new List("M3U", List.IMPLICIT);
        listMenu.addCommand(closePlaylistsCommand);
        listMenu.addCommand(loadSavedListCommand);
        listMenu.setSelectCommand(loadSavedListCommand);
        listMenu.setCommandListener(this);
        // A failing folder stops the search, and the lists found so far are shown.
        try {
            for (int i = 0; i < folderMenu.size(); i++) {
                collectPlaylists(listMenu, folderMenu.getString(i) +
                        "");
            }
        } catch (Exception ex) {
        }
        midlet.display.setCurrent(listMenu);
    }
}
