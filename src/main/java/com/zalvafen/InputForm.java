/*
 * Shows a prompt on a J2ME display, either as plain text or as an editable text field whose input
 * constraints come from the style bits, and reports the user's choice to a PlayerCanvas. The
 * constructor remembers whichever screen was showing and replaces it with this form. commandAction
 * puts that screen back, then passes requestId, a result code and the entered text to the
 * listener.
 */
package com.zalvafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import player.PlayerCanvas;

public final class InputForm extends Form implements CommandListener {
    /**
     * Passed back unchanged so the listener can tell which prompt produced the result.
     */
    private int requestId;

    private Display display;

    private Displayable previous;

    private PlayerCanvas listener;

    private TextField textField;

    /**
     * Static, so a new value affects only forms built afterwards; it caps the text field's length.
     */
    public static int maxLength = 255;

    private Command okCommand = new Command("Ok", Command.OK, 0);

    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);

    public InputForm(int requestId, Display display,
                     PlayerCanvas listener, String title, String message,
                     int style, boolean showInput) {
        super(title);

        this.requestId = requestId;
        this.display = display;
        this.listener = listener;

        if (showInput) {
            // Constraint flags are OR-ed together; for example, style 0x22 gives NUMERIC input and
            // both commands.
            int inputFlags = 0;

            // bits 0x10..0x80 of the style select the text field constraints
            if ((style& 0x10) != 0) inputFlags |= TextField.PHONENUMBER;
            if ((style& 0x20) != 0) inputFlags |= TextField.NUMERIC;
            if ((style& 0x40) != 0) inputFlags |= TextField.PASSWORD;
            if ((style& 0x80) != 0) inputFlags |= TextField.URL;

            textField = new TextField(null, message, maxLength, inputFlags);
            append(textField);
        } else {
            textField =null;

            append(message);
        }

        // the low four bits of the style select the commands: 0 ok, 1 cancel, 2 both
        switch (style& 0xf) {
            case 0:
                addCommand(okCommand);

                break;
            case 1:
                addCommand(cancelCommand);

                break;
            case 2:
                addCommand(cancelCommand);
                addCommand(okCommand);

                break;
        }

        setCommandListener(this);

        // Captured only after the form is built so that commandAction can return to it.
        previous = display.getCurrent();
        display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable d) {
        // The earlier screen comes back before the listener runs, so the listener can switch to
        // another screen of its own.
        display.setCurrent(previous);

        String inputValue;

        if (textField !=null) {
            inputValue = textField.getString();
        } else {
            // Without a field the listener gets an empty string, not null.
            inputValue = "";
        }

        // result 1 means ok, 2 means cancel
        if (command == okCommand) {
            listener.onDialogResult(requestId, 1, inputValue);
        } else if (command == cancelCommand) {
            listener.onDialogResult(requestId, 2, inputValue);
        }
    }
}
