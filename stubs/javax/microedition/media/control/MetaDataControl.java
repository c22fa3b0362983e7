/*
 * Stand-in for JSR-135's MetaDataControl, which MicroEmulator's media subset
 * lacks: the one member that PlayerController calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
    String getKeyValue(String key);
}
