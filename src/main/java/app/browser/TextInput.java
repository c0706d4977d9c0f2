package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/** A pop-up text input. */
class TextInput extends Control implements CommandListener {
    private FormField field;
    private int index;
    private int maxLength;
    private int constraints;

    private TextBox box = null;
    private Displayable previous = null;
    private Display display = null;

    /**
     * Creates a new instance.
     */
    TextInput(FormField field, int index, int maxLength, int constraints) {
        this.field = field;
        this.index = index;
        this.maxLength = maxLength;
        this.constraints = constraints;
    }

    /**
     * Paints nothing; the attached TextFieldItem draws the field.
     */
    void paint(Graphics g, Vector items, boolean selected) {
    }

    /**
     * Generates a TextBox.
     */
    void activate(BrowserCanvas canvas, Display d, Displayable current,
            int x, int y, boolean parent) {
        // display i/o box
        String contents = field.getValue();
        if (contents == null)
            contents = "";

        // if the contents do not fit, we will truncate the string
        int constraints = this.constraints;

        // a length of 0 or less means the default of 1024
        int max = 0;
        // A length of zero or less falls back to 1024.
        if (maxLength > 0)
            max = maxLength;
        else
            max = 1024;

        box = new TextBox(null, null, max, constraints);

        // The device may allow fewer characters than asked for, so the contents are cut to the
        // real limit.
        int realMax = box.getMaxSize();

        if (realMax < contents.length())
            contents = contents.substring(0, realMax);

        box.setString(contents);

        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command("Cancel", Command.CANCEL, 69));
        box.setCommandListener(this);
        previous = current;
        display = d;
        d.setCurrent(box);
    }

    /**
     * Sets the form value to the contents of the box.
     */
    public void commandAction(Command c, Displayable previous) {
        if (c.getCommandType() == Command.OK)
            field.setValue(box.getString());

        // Both OK and Cancel return to the previous screen and drop the references.
        display.setCurrent(this.previous);

        this.previous = null;
        box = null;
        display = null;
    }

    int getIndex() {
        return index;
    }

    int getItemCount() {
        return 1;
    }

    void setIndex(int index) {
    }
}
