/*
 * Declares no members, so subclasses inherit all behaviour from ResidentMIDlet.
 */
package com.zalvafen;

import com.vodafone.midlet.ResidentMIDlet;

public abstract class MotorolaMIDlet extends ResidentMIDlet {
}
