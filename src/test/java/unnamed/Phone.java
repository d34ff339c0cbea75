package unnamed;

import static org.junit.Assert.assertTrue;

import jase.Jase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once, headless in MicroEmulator, writes packs into the
 * phone's file system and drives the MIDlet by the default device's keys.
 */
final class Phone {
    /**
     * Key codes of MicroEmulator's default device.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CLEAR = -8;

    /** The phone's root "e:/". */
    static File root;

    static synchronized void start() throws Exception {
        // A non-null root marks the MIDlet as started; later calls return at once.
        if (root != null) {
            return;
        }
        File home = Files.createTempDirectory("jase").toFile();
        // MicroEmulator keeps its file system under user.home, so each run gets a fresh temporary
        // one.
        System.setProperty("user.home", home.getPath());
        // The folder "e:" is the phone's root "e:/".
        root = new File(home, ".microemulator/filesystem/e:");
        root.mkdirs();
        new File(root, "../c").mkdirs();
        // The system class loader lets the tests reach the MIDlet's own static state; the
        // FileSystem implementation provides file connections.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "jase.Jase"});
        // Waits up to 100 × 50 ms = 5 s for the About screen.
        for (int i = 0; i < 100 && !(Jase.getCurScreen() instanceof AboutScreen); i++) {
            Thread.sleep(50);
        }
    }

    static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            settle();
            ScreenCanvas.getInstance().keyPressed(code);
        }
    }

    /** Waits, as a user does, until the display shows the MIDlet's current screen. */
    private static void settle() throws InterruptedException {
        // Waits at most 200 × 10 ms = 2 s and then goes on without failing.
        for (int i = 0; i < 200; i++) {
            Object screen = screen();
            // A BaseScreen is drawn on the shared canvas, so it counts as shown once the canvas
            // is; other displayables have to be current themselves.
            if (screen instanceof BaseScreen ? ScreenCanvas.getInstance().isShown() : Jase.getDisplay().getCurrent() == screen) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the alert, then dismisses it as its soft key does; returns its text. */
    static String alert() throws InterruptedException {
        // Waits up to 2 s; if no alert comes, the cast below fails.
        for (int i = 0; i < 200 && !(Jase.getDisplay().getCurrent() instanceof Alert); i++) {
            Thread.sleep(10);
        }
        Alert alert = (Alert) Jase.getDisplay().getCurrent();
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    static Object screen() {
        return Jase.getCurScreen();
    }

    static ScrollableScreen menu() {
        return (ScrollableScreen) screen();
    }

    /** The open menu's labels from the selected one on, read by moving down through the wrap. */
    static List<String> labels() throws InterruptedException {
        List<String> labels = new ArrayList<String>();
        // The loop goes round once and stops back on this label, so the selection ends where it
        // began; a label listed twice cuts the list short.
        String first = menu().getSelectedLabel();
        do {
            labels.add(menu().getSelectedLabel());
            press(DOWN);
        } while (!menu().getSelectedLabel().equals(first));
        return labels;
    }

    /** Selects each label in turn in the open menu, moving down to it. */
    static void choose(String... labels) throws InterruptedException {
        for (String label : labels) {
            // The failure message lists every label in the open menu.
            assertTrue(label + " in " + labels(), labels().contains(label));
            while (!menu().getSelectedLabel().equals(label)) {
                press(DOWN);
            }
            press(SELECT);
        }
    }

    /** Opens a pack of the root from the About screen. */
    static SmileEditor open(String... folders) throws InterruptedException {
        press(LEFT_SOFT);
        choose("e:/");
        choose(folders);
        choose("smiles.txt");
        return (SmileEditor) screen();
    }

    /** Runs the shown text box's command, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable box = (Displayable) screen();
        // getCommands isn't public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Runs every command carrying that label.
        for (Object cmd : (Vector<?>) commands.invoke(box)) {
            if (((Command) cmd).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) cmd, box);
            }
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks the field up on the object's own class only, not on its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Writes a pack of the given smiles.txt kind (0, 1 or 2) under the root. Smile i (from 0) is
     * named "smile i" with the identifiers ids(i), and is a png strip of i + 2 frames, each w by h
     * pixels; its animation plays frame j for j + 1 tenths of a second.
     */
    static void writePack(String name, int kind, int count, int w, int h) throws Exception {
        File smiles = new File(root, name + "/smiles");
        smiles.mkdirs();
        // For kinds 0 and 1 the first line is the number w + 2, added before the string, so w = 4
        // gives "6".
        StringBuilder txt = new StringBuilder(kind == 2 ? "Made by hand\r\n" : w + 2 + "\r\n");
        StringBuilder anim = new StringBuilder();
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        // animate.bin begins with the smile count as one byte.
        bin.write(count);
        for (int i = 0; i < count; i++) {
            int frames = i + 2;
            BufferedImage png = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
            for (int j = 0; j < frames; j++) {
                // One black pixel per frame, at column j % w of the middle row, so frames differ.
                png.setRGB(w * j + j % w, h / 2, 0xFF000000);
            }
            ImageIO.write(png, "png", new File(smiles, (i + 1) + ".png"));
            // Kind 2 writes the identifiers without commas.
            String[] lines = {"\"smile %1$d\" %2$s", "%1$d\tsmile %1$d, %2$s", "%1$d smile_%1$d %3$s"};
            txt.append(String.format(lines[kind], i, ids(i), ids(i).replace(",", ""))).append("\r\n");
            // Text lines look like "1.png 4 0,1 1,2": png, frame width, then step,delay pairs.
            anim.append(i + 1).append(".png ").append(w);
            // Frame count written twice; with its pairs, smile 0 gives the bytes 2, 2, 0, 1, 1, 2.
            bin.write(frames);
            bin.write(frames);
            for (int j = 0; j < frames; j++) {
                anim.append(' ').append(j).append(',').append(j + 1);
                bin.write(j);
                bin.write(j + 1);
            }
            anim.append("\r\n");
        }
        write(new File(root, name + "/smiles.txt"), txt.toString().getBytes("UTF-8"));
        write(new File(smiles, kind == 2 ? "animate.txt" : "animate.bin"), kind == 2 ? anim.toString().getBytes("UTF-8") : bin.toByteArray());
    }

    /** Smiles 0, 2, ... have one identifier, the others two. */
    static String ids(int i) {
        // ids(0) is ":0" and ids(1) is ":1, ;1".
        return ":" + i + (i % 2 == 1 ? ", ;" + i : "");
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
