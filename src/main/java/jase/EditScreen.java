/*
 * Opens a full-screen text box to edit one value of a SmileIcon and, on OK, parses the text and
 * writes it into the icon according to the mode byte. Modes -15, -16 and -17 take a positive
 * number, and -22 and -23 take free text for the icon's info. Any mode of zero or more is a frame
 * index and takes a step and a delay separated by a space. When a change sets the value flag and
 * the return screen is a ScrollableScreen, its selected label is rewritten to show the new text.
 */
package jase;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.BaseScreen;
import unnamed.ScrollableScreen;
import unnamed.SmileIcon;

public final class EditScreen implements CommandListener {

    private TextBox textBox;
    private byte mode;

    private SmileIcon target;

    private Command backCommand = new Command("Назад", Command.BACK, 0);
    private Command okCommand = new Command("OK", Command.OK, 0);

    private BaseScreen returnScreen;

    public EditScreen(byte mode, SmileIcon target, String initialValue, BaseScreen returnScreen) {
        this.mode = mode;
        this.target = target;
        this.returnScreen = returnScreen;

        switch (mode) {
            case -23:
            case -22:
                // 450 is the most characters the box accepts, both for free text and for the "step
                // delay" pair.
                textBox = new TextBox(null, initialValue, 450, TextField.ANY);
                break;
            case -17:
            case -16:
            case -15:
                textBox = new TextBox(null, initialValue, 450, TextField.NUMERIC);
                break;
            default:
                if (mode >= 0) {
                    textBox = new TextBox(null, initialValue, 450, TextField.ANY);
                }
        }

        // The box sends both of its commands to commandAction below.
        textBox.setCommandListener(this);
        textBox.addCommand(backCommand);
        textBox.addCommand(okCommand);

        Jase.setScreen(textBox);
    }

    /**
     * Back goes straight to the return screen with nothing changed. An input the mode rejects
     * returns early, so the text box stays shown for the user to correct.
     */
    public final void commandAction(Command cmd, Displayable src) {
        if (cmd == okCommand) {
            String str = textBox.getString();
            boolean valueChanged = mode >= 0; // the selected label is refreshed with the new value

            // A frame count or width that is empty or not above 0 keeps the text box on screen.
            if (mode >= -17 && mode <= -15) {
                try {
                    if (Integer.parseInt(str) <= 0) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }

            if (mode == -16) {
                // resize the frame tables, repeating the last step for added frames
                int count = Integer.parseInt(str);
                // New tables replace the old ones, so a count below the current length truncates
                // them, and added frames get a delay of 0. With old steps [3, 5] and input 4,
                // steps become [3, 5, 5, 5] and delays [d0, d1, 0, 0].
                byte[] steps = new byte[count];
                int[] delays = new int[count];
                int length = target.stepsCopy.length;
                for (int i = 0; i < count; i++) {
                    steps[i] = i < length ? target.stepsCopy[i] : target.stepsCopy[length - 1];
                    delays[i] = i < length ? target.delaysCopy[i] : 0;
                }
                target.frameSteps = steps;
                target.frameDelays = delays;
                valueChanged = true;
            } else if (mode == -15) {
                // Input here is a frame count, not a width. A 120-pixel-wide image with input 4
                // gives frames 30 pixels wide; more frames than pixels keep the text box.
                int frameW = target.getImage().getWidth() / Integer.parseInt(str);
                if (frameW == 0) {
                    return;
                }
                target.setFrameWidth(frameW);
                valueChanged = true;
            } else if (mode == -17) {
                target.setFrameWidth(Integer.parseInt(str));
                valueChanged = true;
            } else if (mode == -22) {
                target.getInfo().setName(str);
            } else if (mode == -23) {
                target.getInfo().splitItems(str);
            } else if (mode >= 0) {
                // Input is "step delay". Without a space idx is -1, substring throws, and the
                // catch keeps the box shown. For "2 5" the frame gets step 2 and delay 500, since
                // delays are kept at 100 times the typed value.
                int idx = str.indexOf(' ');
                int step, delay;
                try {
                    step = Integer.parseInt(str.substring(0, idx));
                    delay = Integer.parseInt(str.substring(idx + 1)) * 100;
                } catch (Exception e) {
                    return;
                }
                // The step is narrowed to a byte.
                target.frameSteps[mode] = (byte) step;
                target.frameDelays[mode] = delay;
            }

            // Modes -22 and -23 leave the flag false, so their labels are not rewritten.
            if (returnScreen instanceof ScrollableScreen && valueChanged) {
                ScrollableScreen menu = (ScrollableScreen) returnScreen;
                String label = menu.getSelectedLabel();
                int colon = label.indexOf(':');
                // The label keeps everything up to the colon plus the one character after it, so
                // "Delay: 3" becomes "Delay: " followed by the new text.
                label = label.substring(0, colon + 2);
                label += str;
                menu.setSelectedLabel(label);
            }
        }

        Jase.setScreen(returnScreen);
    }
}
