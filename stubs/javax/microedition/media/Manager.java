/*
 * Stand-in for the phone's media player (JSR-135's Manager), a device that
 * MicroEmulator lacks: its own Manager.createPlayer(String) returns null. This
 * one comes ahead of MicroEmulator on the classpath and gives a FilePlayer on
 * a file of the phone's file system (JSR-75), which plays no sound.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Manager {

    private Manager() {
    }

    // locator: "file:" and a path of the phone's memory after one or more slashes,
    // as PlayerController forms it: "file://a/mobile/audio/x.mp3"
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Whatever the scheme, this cuts off five characters, and a null locator gives
        // NullPointerException, where JSR-135's Manager takes other schemes and throws
        // IllegalArgumentException.
        String path = locator.substring("file:".length());
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        FileConnection connection = (FileConnection) Connector.open("file:///" + path, Connector.READ);
        try {
            if (!connection.exists() || connection.isDirectory()) {
                throw new MediaException("no file " + locator);
            }
            // javax.sound.sampled reads an MP3's duration and tag only from a java.io.File
            File copy = File.createTempFile("player", null);
            copy.deleteOnExit();
            InputStream in = connection.openInputStream();
            try {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            return new FilePlayer(copy);
        } finally {
            connection.close();
        }
    }
}
