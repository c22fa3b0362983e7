/*
 * Wraps a single MMAPI Player held in static fields, so the whole program shares one current
 * track. open releases the previous player, builds and starts a new one from a file path, and
 * restores the volume and mute saved from the last one. The query methods fall back to neutral
 * values when nothing is loaded. listener must be set before open, since both its paths use it.
 * The class also decodes Windows-1251 metadata and parses M3U playlists.
 */
package player;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;

public final class PlayerController {
    public static PlayerListener listener;

    private static Player player = null;

    private static VolumeControl volumeControl = null;

    private static MetaDataControl metaDataControl = null;

    public static int seekStep = 20;

    public static int volumeStep = 5;

    /**
     * A value of -1 means no level was saved, so open keeps the new player's default level.
     */
    private static int savedVolume = -1;

    private static boolean savedMute = false;

    private static String currentPath;

    public static String getTrackName() {
        if (player != null) {
            // Strips the directory and the last extension, so "/music/Song.mp3" gives "Song".
            String name = currentPath;

            name = name.substring(name.lastIndexOf('/') + 1);

            int dotIndex = name.lastIndexOf('.');

            if (dotIndex != -1) name = name.substring(0, dotIndex);

            return name;
        } else
            return "";
    }

    public static int getState() {
        if (player != null) {
            return player.getState();
        } else {
            return Player.CLOSED;
        }
    }

    // remaining time as a negative mmss number when the duration is known,
    // otherwise the elapsed seconds
    public static int getRemainingTime() {
        try {
            int time = 0;

            if (player != null) {
                long currentPosition = player.getMediaTime();

                long totalDuration = player.getDuration();

                if (totalDuration != Player.TIME_UNKNOWN) {
                    // Times are in microseconds. At 75 s of a 200 s track, 125 s remain, which is
                    // 2 min 5 s and is returned as -205.
                    long timeLeft = (totalDuration - currentPosition) / 1000000;

                    long minutesLeft = timeLeft / 60;

                    int secondsLeft = (int) (timeLeft - minutesLeft * 60);

                    time = -(int) (minutesLeft * 100) - secondsLeft;
                } else {
                    // Elapsed whole seconds are never negative, so the sign separates the two
                    // forms except at zero.
                    time = (int) (currentPosition / 1000000);
                }
            }

            return time;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getProgress() {
        try {
            // Returns 50 when nothing is loaded, a time is unknown, or the division throws, as it
            // does for a zero duration.
            int progress = 50;

            if (player != null) {
                long currentPosition = player.getMediaTime();

                long totalDuration = player.getDuration();

                // Gives percent played, so 30 s of 120 s gives 25.
                if (totalDuration != Player.TIME_UNKNOWN
                        && currentPosition != Player.TIME_UNKNOWN)
                    progress = (int) ((currentPosition * 100) / totalDuration);
            }

            return progress;
        } catch (Exception e) {
            return 50;
        }
    }

    public static int getVolume() {
        if (volumeControl != null)
            return volumeControl.getLevel();
        else
            return 100;
    }

    private static void seekBy(int step) {
        try {
            if (player != null) {
                long position = player.getMediaTime();

                long duration = player.getDuration();

                // step is a divisor, so seekStep 20 moves one twentieth of the track, and a
                // negative step moves backward.
                long delta = duration / step;

                if (position != Player.TIME_UNKNOWN
                        && duration != Player.TIME_UNKNOWN) {
                    long newPosition = position + delta;

                    // A jump landing at or past either end is ignored, not clamped. At 195 s of a
                    // 200 s track, a forward step of 10 s does nothing.
                    if (newPosition < duration - 1 && newPosition > 0)
                        player.setMediaTime(newPosition);
                }
            }
        } catch (Exception e)
        { }
    }

    public static void seekForward() {
        seekBy(seekStep);
    }

    public static void seekBackward() {
        seekBy(-seekStep);
    }

    public static boolean isLoaded() {
        if (player != null)
            return true;
        else
            return false;
    }

    public static void stop() {
        // After stop, MMAPI returns the player to PREFETCHED, the state play requires, so the two
        // act as pause and resume.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    public static void play() {
        if (player != null && player.getState() == Player.PREFETCHED) {
            try {
                player.start();
            } catch (MediaException e) {
            }
        }
    }

    public static void close() {
        releasePlayer();
    }

    private static void adjustVolume(int volumeDelta) {
        if (volumeControl != null) {
            // Changing the volume also unmutes, and VolumeControl clamps the level to 0–100.
            volumeControl.setMute(false);

            volumeControl.setLevel(volumeControl.getLevel() + volumeDelta);
        }
    }

    public static void volumeUp() {
        adjustVolume(volumeStep);
    }

    public static void volumeDown() {
        adjustVolume(-volumeStep);
    }

    public static void toggleMute() {
        if (volumeControl != null)
            volumeControl.setMute(!volumeControl.isMuted());
    }

    public static void open(String file) {
        releasePlayer();

        currentPath = file;

        try {
            player = Manager.createPlayer("file:/" + currentPath);

            player.realize();

            player.prefetch();

            // Controls can be fetched only once the player is realized.
            volumeControl = (VolumeControl) player
                                .getControl("VolumeControl");

            if (volumeControl != null) {
                if (savedVolume != -1) volumeControl.setLevel(savedVolume);

                volumeControl.setMute(savedMute);
            }

            metaDataControl = (MetaDataControl) player
                                  .getControl("MetaDataControl");

            player.addPlayerListener(listener);

            player.start();
        } catch (Exception e) {
            // A failed load discards the partial player, and the listener gets ERROR with a null
            // player.
            System.out.println("createPlayer fail:" + e.getMessage());

            if (player != null) player.close();

            volumeControl = null;

            player = null;

            listener.playerUpdate(null, PlayerListener.ERROR, "");
        }
    }

    // closes the player, keeping the volume and mute state for the next one
    private static void releasePlayer() {
        metaDataControl = null;

        if (volumeControl != null) {
            try {
                savedMute = volumeControl.isMuted();

                savedVolume = volumeControl.getLevel();
            } catch (Exception e) {
                // If the levels cannot be read, the next player keeps its own defaults.
                savedMute = false;

                savedVolume = -1;
            }

            volumeControl = null;
        }

        if (player != null) {
            try {
                // Each step has its own try, so a failing stop or deallocate does not skip close.
                player.stop();
            } catch (Exception e) {
            }

            try {
                player.deallocate();
            } catch (Exception e) {
            }

            try {
                player.close();
            } catch (Exception e) {
            }

            player = null;
        }
    }

    public static String getMetadataText() {
        String text = "";

        String author = "", title = "", date = "";

        if (metaDataControl != null) {
            author = metaDataControl.getKeyValue("author");

            title = metaDataControl.getKeyValue("title");

            date = metaDataControl.getKeyValue("date");
        }

        // Builds "author - title, date" from the non-empty parts; with no author the text starts
        // with " - ".
        if (author != null && !author.equals("")) text = decodeText(author);

        if (title != null && !title.equals("")) {
            text += " - " + decodeText(title);
        }

        if (date != null && !date.equals("")) {
            text += ", " + decodeText(date);
        }

        return text;
    }

    private static String decodeText(String value) {
        String result = "";

        // getBytes uses the platform default encoding, then each byte is mapped by decodeChar, and
        // line-feed bytes are dropped.
        byte[] values = value.getBytes();

        for (int i = 0; i < values.length; i++) {
            byte code = values[i];

            if (code != 0xa) result += decodeChar(code);
        }

        return result;
    }

    // maps a Windows-1251 byte to its Unicode character
    private static char decodeChar(int code) {
        // Bytes are signed, so 0xC0 arrives as -64 and is shifted back to 192.
        if (code < 0) code += 256;

        char result = (char) code;

        if (result == 0xa) {
            return result;
        } else if (result == 0xd) {
            return result;
        } else if (result == 9) {
            return result;
        } else if (result < 0x20) {
            return 0x20;
        } else if (result < 0x80) {
            return result;
        } else {
            if (code == 0xa8) return (char) 0x401;
            if (code == 0xb8) return (char) 0x451;

            // For example, 0xC0 + 848 = 0x410, so 0xC0–0xFF map onto U+0410–U+044F, and any other
            // high byte becomes a space.
            if (code >= 0xc0 && code <= 0xff) return (char) (code + 848);

            return (char) 32;
        }
    }

    // reads an M3U playlist; line feeds are skipped, lines end at a carriage return or the end of the stream
    private static Vector parsePlaylist(InputStream stream) {
        int curByte;

        Vector list = new Vector();

        String curStr = "";

        // An IOException ends reading and returns the entries collected so far.
        try {
            do {
                curByte = stream.read();

                // A CRLF pair ends one line, since the LF is skipped, and the -1 byte flushes a
                // final line that has no terminator.
                if (curByte != 10) {
                    if (curByte == 13 || curByte == -1) {
                        // Backslashes become slashes, blank lines and #EXTINF/#EXTM3U tags are
                        // dropped case-insensitively, and a leading '/' is added, so "Music\a.mp3"
                        // becomes "/Music/a.mp3".
                        curStr = curStr.replace('\\', '/');

                        String upStr = curStr.toUpperCase();

                        if (!curStr.equals("")
                                && !upStr.startsWith("#EXTINF:")
                                && !upStr.startsWith("#EXTM3U")) {
                            if (curStr.startsWith("/")) {
                                list.addElement(curStr);
                            } else {
                                list.addElement("/" + curStr);
                            }
                        }

                        curStr = "";
                    } else {
                        // Applies the same letter mapping as decodeChar: 168 and 184 become U+0401
                        // and U+0451, and 192–255 become U+0410–U+044F.
                        if (curByte == 168)
                            curByte = 1025;
                        else if (curByte == 184)
                            curByte = 1105;
                        else if (curByte >= 192 && curByte <= 255)
                            curByte += 848;

                        curStr += (char) curByte;
                    }
                }
            } while (curByte != -1);
        } catch (IOException e) { }

        return list;
    }

    public static String[] readPlaylist(InputStream stream) {
        Vector list = parsePlaylist(stream);

        String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); i++)
            array[i] = list.elementAt(i) + "";

        return array;
    }
}
