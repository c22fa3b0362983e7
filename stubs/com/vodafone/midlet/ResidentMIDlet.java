/*
 * Stand-in for Vodafone's Java API (not served by any registry): the base
 * class of com.zalvafen.MotorolaMIDlet. Only what the project uses, an
 * abstract MIDlet.
 */
package com.vodafone.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class ResidentMIDlet extends MIDlet {
}
