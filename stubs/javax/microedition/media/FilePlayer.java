/*
 * Stand-in for the phone's media player (see Manager): a JSR-135 Player on a
 * file that plays no sound. It moves through its states as JSR-135 says, its
 * media time runs with the clock while it is started, and its duration and
 * tags come from the file through javax.sound.sampled (mp3spi for MP3).
 */
package javax.microedition.media;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

final class FilePlayer implements Player, VolumeControl, MetaDataControl {

    private final File file;

    private final Map<String, Object> properties;

    private final long duration;

    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

    private int state = UNREALIZED;

    private long mediaTime = 0; // microseconds, as of startedAt while started

    private long startedAt;

    private Timer clock;

    private int level = 100;

    private boolean muted = false;

    FilePlayer(File file) {
        this.file = file;
        Map<String, Object> read = Collections.emptyMap();
        long length = TIME_UNKNOWN;
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            read = format.properties();
            if (read.get("duration") instanceof Long) {
                length = (Long) read.get("duration");
            } else if (format.getFrameLength() != AudioSystem.NOT_SPECIFIED) {
                length = (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            // a file that javax.sound.sampled can't read tells no duration and no tags
        }
        properties = read;
        duration = length;
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public synchronized void realize() {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Listeners hear only END_OF_MEDIA from this stub, whereas JSR-135 also sends STARTED, STOPPED
     * and CLOSED events.
     */
    public synchronized void start() {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            clock = new Timer(true);
            clock.schedule(new TimerTask() {
                public void run() {
                    checkEnd();
                }
            }, 20, 20);
        }
    }

    public synchronized void stop() {
        check();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            clock.cancel();
        }
    }

    public synchronized void deallocate() {
        check();
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == STARTED) {
            clock.cancel();
        }
        state = CLOSED;
        // Closing deletes the file in this stub, which a JSR-135 player does not do to its media.
        file.delete();
    }

    // at the end of the media the player stops and tells its listeners, outside its lock:
    // a listener may close it and open the next one
    private void checkEnd() {
        synchronized (this) {
            if (state != STARTED || duration == TIME_UNKNOWN || getMediaTime() < duration) {
                return;
            }
            stop();
            mediaTime = duration;
        }
        for (PlayerListener listener : listeners.toArray(new PlayerListener[0])) {
            listener.playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        }
    }

    public synchronized long setMediaTime(long now) {
        check();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        check();
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        check();
        return duration;
    }

    public String getContentType() {
        check();
        return file.getName().toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg";
    }

    /**
     * The count is ignored in this stub, so playback ends after one pass; in JSR-135 the media
     * repeats count times and -1 loops forever.
     */
    public void setLoopCount(int count) {
        check();
    }

    public void addPlayerListener(PlayerListener listener) {
        check();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        check();
        listeners.removeElement(listener);
    }

    /**
     * No state check here, unlike JSR-135, which throws IllegalStateException when the player is
     * unrealized or closed.
     */
    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        check();
        if (type.endsWith("VolumeControl") || type.endsWith("MetaDataControl")) {
            return this;
        }
        return null;
    }

    public synchronized int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    // "author", "title", "date": the tag's bytes, one char each
    public String getKeyValue(String key) {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }
}
