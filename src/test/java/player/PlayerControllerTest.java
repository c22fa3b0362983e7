/*
 * Feeds readPlaylist an M3U whose lines mix ISO-8859-1 and windows-1251 bytes, and checks that
 * #EXTM3U, #EXTINF lines in either case and blank lines are skipped. It also checks that
 * backslashes become slashes, that a leading slash is added and that a last line without a line
 * break still counts.
 */
package player;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PlayerControllerTest {

    @Test
    public void readsM3uInWindows1251() throws Exception {
        ByteArrayOutputStream m3u = new ByteArrayOutputStream();
        m3u.write("#EXTM3U\r\n#EXTINF:215,Artist - Song\r\n".getBytes("ISO-8859-1"));
        m3u.write("mobile\\audio\\\u041c\u0443\u0437\u044b\u043a\u0430 \u0401\u0451.mp3\r\n\r\n".getBytes("windows-1251"));
        m3u.write("#extinf:-1,lower case\r\n/b/mobile/audio/two.mp3\r\nlast.mp3".getBytes("ISO-8859-1"));

        String[] entries = PlayerController.readPlaylist(new ByteArrayInputStream(m3u.toByteArray()));

        assertArrayEquals(new String[] {
                "/mobile/audio/\u041c\u0443\u0437\u044b\u043a\u0430 \u0401\u0451.mp3",
                "/b/mobile/audio/two.mp3", "/last.mp3" }, entries);
    }
}
