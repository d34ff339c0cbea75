/*
 * Drives the real MIDlet end to end through Phone's helpers. startPhone boots the emulator once,
 * checks that the About screen paints, and writes every test pack under the emulated root. Each
 * test starts from a fresh AboutScreen and picks menu items by their labels. The tests share the
 * running MIDlet, its files and static state such as BaseScreen.background, and the class ends by
 * exiting the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import jase.Jase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of ../shared/JOBS.md, each through the real MIDlet driven by keys from the About
 * screen.
 */
public class JobsTest {

    /** Job 1 begins here: the MIDlet comes up on the About screen, which draws its lines. */
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        assertTrue(screen() instanceof AboutScreen);
        // Paints into a 60-pixel-high image and reads row 55. With opaque pixels the sorted ints
        // order by RGB, so line[0] is the lowest value, and at least one pixel on that row must
        // fall below mid grey.
        Image image = Image.createImage(ScreenCanvas.getInstance().getWidth(), 60);
        ((AboutScreen) screen()).paint(image.getGraphics());
        int[] line = new int[image.getWidth()];
        image.getRGB(line, 0, line.length, 0, 55, line.length, 1);
        Arrays.sort(line);
        assertTrue((line[0] & 0xFFFFFF) < 0x808080);
        // Arguments are name, smiles.txt kind, smile count, and frame width and height: bin0, bin1
        // and txt2 cover the three kinds with frames 4, 5 and 6 pixels wide, and grid's 80 by 100
        // frames force scrolling.
        writePack("bin0", 0, 3, 4, 4);
        writePack("bin1", 1, 3, 5, 3);
        writePack("txt2", 2, 3, 6, 5);
        writePack("grid", 0, 3, 80, 100);
        writePack("one", 0, 1, 4, 4);
        int width = ScreenCanvas.getInstance().getWidth();
        // Frames of width/3 - 2 pixels serve the row-layout check, and screen-wide frames serve
        // the one-a-row check.
        writePack("cells", 0, 3, width / 3 - 2, 4);
        writePack("wide", 0, 3, width, 4);
        // A png at the root whose name carries no number, for aPngNamedWithoutANumberAddsNothing.
        Files.copy(new File(root, "bin0/smiles/1.png").toPath(), new File(root, "a.png").toPath());
    }

    @Before
    public void aboutScreen() {
        // Resets the screen whatever the previous test left open, since the MIDlet and its display
        // are shared.
        Jase.setScreen(new AboutScreen());
    }

    /** Job 1 ends here, after the other tests, since the MIDlet is gone afterwards. */
    @AfterClass
    public static void rightSoftOnAboutExits() throws Exception {
        Jase.setScreen(new AboutScreen());
        // Runs last because afterwards the current MIDlet is no longer a Jase.
        press(RIGHT_SOFT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Jase);
    }

    @Test
    public void browserListsRootsFoldersAndTextFilesAndGoesUp() throws Exception {
        press(LEFT_SOFT);
        assertEquals(Arrays.asList("e:/"), labels());
        choose("e:/", "bin0/");
        // labels starts at the selected item, so it is sorted before comparing; '.' sorts before
        // letters, which puts "../" first. The pngs and animate.bin in bin0/smiles are not listed,
        // as the next check shows.
        assertEquals(Arrays.asList("../", "smiles.txt", "smiles/"), sorted(labels()));
        choose("smiles/");
        assertEquals(Arrays.asList("../"), labels());
        // Two steps up lead from bin0/smiles to bin0 and then to the root.
        choose("../", "../");
        assertTrue(labels().contains("bin1/"));
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List<String> sorted(List<String> labels) {
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void opensPacksOfEachLayoutAndAnimationFile() throws Exception {
        String[] packs = {"bin0/", "bin1/", "txt2/"};
        int[] widths = {4, 5, 6};
        // Trace for smile i, which has i + 2 frames: its last frame j = i + 1 was written with
        // step j and j + 1 tenths, so frameSteps[i + 1] is i + 1 and frameDelays[i + 1] is (i + 2)
        // * 100 ms. Kind 2 writes names with '_'.
        for (int p = 0; p < 3; p++) {
            Jase.setScreen(new AboutScreen());
            SmileIcon[] smiles = open(packs[p]).getSmiles();
            assertEquals(3, smiles.length);
            for (int i = 0; i < 3; i++) {
                String name = p == 2 ? "smile_" + i : "smile " + i;
                assertEquals(name, smiles[i].getInfo().getName());
                assertEquals(ids(i), smiles[i].getInfo().joinItems());
                assertEquals(widths[p], smiles[i].getFrameWidth());
                assertEquals(i + 2, smiles[i].getFrameCount());
                assertEquals(i + 2, smiles[i].frameSteps.length);
                assertEquals(i + 1, smiles[i].frameSteps[i + 1]);
                assertEquals((i + 2) * 100, smiles[i].frameDelays[i + 1]);
            }
        }
        Jase.setScreen(new AboutScreen());
        press(LEFT_SOFT);
        // animate.txt is listed as a text file, but choosing it brings up this alert and the About
        // screen instead of an editor.
        choose("e:/", "txt2/", "smiles/", "animate.txt");
        assertEquals("Stream is null (1)", alert());
        assertTrue(screen() instanceof AboutScreen);
    }

    @Test
    public void arrowsMoveTheSelectionWrapAndScroll() throws Exception {
        SmileEditor editor = open("grid/");
        // The expected table has the selection wrap both ways over the three smiles: RIGHT from 2
        // gives 0, LEFT from 0 gives 2, UP from 0 gives 2. firstRow follows each selection, so the
        // view scrolls.
        int[] keys = {RIGHT, RIGHT, RIGHT, LEFT, UP, UP, DOWN};
        int[] selected = {1, 2, 0, 2, 0, 2, 0};
        int[] firstRow = {0, 2, 0, 2, 0, 2, 0};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + i, selected[i], field(editor, "selected"));
            assertEquals("after key " + i, firstRow[i], field(editor, "firstRow"));
        }
        // A row is drawn with as many smiles as the arrows count, even where one more would fit.
        Jase.setScreen(new AboutScreen());
        editor = open("cells/");
        press(RIGHT, RIGHT);
        Image image = Image.createImage(ScreenCanvas.getInstance().getWidth(), ScreenCanvas.getInstance().getHeight());
        editor.paint(image.getGraphics());
        int[] pixel = new int[1];
        // Samples x 4 one pixel below the first row of cells, past the soft key bars, where the
        // third smile selected by the two RIGHT presses is expected to be drawn.
        image.getRGB(pixel, 0, 1, 4, 2 * BaseScreen.getSoftKeyBarHeight() + (Integer) field(editor, "cellHeight") + 1, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
        // Smiles wider than the screen stand one a row.
        Jase.setScreen(new AboutScreen());
        editor = open("wide/");
        // DOWN moving from 0 to 1 shows that each row holds one smile.
        press(DOWN);
        assertEquals(1, field(editor, "selected"));
    }

    @Test
    public void editsTheAnimation() throws Exception {
        SmileIcon smile = open("bin0/").getSmiles()[0];
        press(LEFT_SOFT);
        choose("animate.*");
        // bin0's smile 0 has 2 frames 4 pixels wide, and the menu shows these three values plus
        // the frames item.
        assertEquals(Arrays.asList("Кадры в png: 2", "Кадры в анимации: 2", "Ширина кадра: 4", "Кадры"), labels());
        // Zero, empty and too-large values leave the text box open, and "Назад" closes it
        // unchanged.
        for (String refused : new String[] {"0", "", "99"}) {
            type("Кадры в png: 2", refused, "OK");
            assertTrue(screen() instanceof TextBox);
            command("Назад");
        }
        type("Кадры в анимации: 2", "0", "OK");
        assertTrue(screen() instanceof TextBox);
        command("Назад");
        type("Кадры в png: 2", "1", "OK");
        // One png frame turns the 2 × 4-pixel strip into a single frame 8 pixels wide.
        assertEquals(8, smile.getFrameWidth());
        assertEquals("Кадры в png: 1", menu().getSelectedLabel());
        type("Кадры в анимации: 2", "3", "OK");
        // The added third frame repeats the last step with delay 0.
        assertArrayEquals(new byte[] {0, 1, 1}, smile.frameSteps);
        assertArrayEquals(new int[] {100, 200, 0}, smile.frameDelays);
        type("Ширина кадра: 4", "2", "OK");
        assertEquals(2, smile.getFrameWidth());
        choose("Кадры");
        // Each row shows a frame's step and its delay in tenths: 200 ms shows as 2.
        assertEquals(Arrays.asList("№ К В", "1: 0 1", "2: 1 2", "3: 1 0"), labels());
        type("2: 1 2", "0 7", "OK");
        assertEquals("2: 0 7", menu().getSelectedLabel());
        // "5" alone is refused and the box stays open. "3 3" is then typed and dismissed with
        // "Назад", so the steps and delays below keep only the earlier "0 7" edit.
        type("1: 0 1", "5", "OK");
        assertTrue(screen() instanceof TextBox);
        ((TextBox) screen()).setString("3 3");
        command("Назад");
        assertArrayEquals(new byte[] {0, 0, 1}, smile.frameSteps);
        assertArrayEquals(new int[] {100, 700, 0}, smile.frameDelays);
        assertEquals("1: 0 1", menu().getSelectedLabel());
    }

    /** Chooses the menu item, types the text into its text box and runs the command. */
    private static void type(String item, String text, String command) throws Exception {
        // Relies on choose leaving the item's TextBox as the current screen.
        choose(item);
        ((TextBox) screen()).setString(text);
        command(command);
    }

    @Test
    public void editsTheSmilesTxtData() throws Exception {
        SmileEditor editor = open("bin1/");
        press(LEFT_SOFT);
        choose("smiles.txt");
        type("Название", "Улыбка", "OK");
        // The identifiers are split on ", " into two items.
        type("Идентификаторы", ":-), :D", "OK");
        assertEquals("Улыбка", editor.getSmiles()[0].getInfo().getName());
        assertArrayEquals(new String[] {":-)", ":D"}, editor.getSmiles()[0].getInfo().toArray());
    }

    @Test
    public void movesASmileAndKeepsOrCancelsTheNewOrder() throws Exception {
        SmileEditor editor = open("bin1/");
        SmileIcon[] before = editor.getSmiles().clone();
        press(LEFT_SOFT);
        // In move mode the arrows move the selected smile. LEFT_SOFT keeps the new order, and the
        // moved smile's index becomes 2.
        choose("Переместить");
        press(RIGHT, RIGHT, LEFT_SOFT);
        assertArrayEquals(new SmileIcon[] {before[1], before[2], before[0]}, editor.getSmiles());
        assertEquals(2, before[0].getInfo().getIndex());
        press(LEFT_SOFT);
        choose("Переместить");
        // During a move getSmiles is not reordered, and LEFT, CLEAR, RIGHT_SOFT leave the kept
        // order and the selection as they were.
        press(RIGHT);
        assertArrayEquals(new SmileIcon[] {before[1], before[2], before[0]}, editor.getSmiles());
        press(LEFT, CLEAR, RIGHT_SOFT);
        assertArrayEquals(new SmileIcon[] {before[1], before[2], before[0]}, editor.getSmiles());
        assertEquals(2, field(editor, "selected"));
    }

    @Test
    public void removesBySmileMenuAndByClearKey() throws Exception {
        SmileEditor editor = open("bin0/");
        SmileIcon[] before = editor.getSmiles();
        press(LEFT_SOFT);
        // Removes the selected smile 0. CLEAR then removes the smile that took index 0.
        choose("Удалить");
        assertArrayEquals(new SmileIcon[] {before[1], before[2]}, editor.getSmiles());
        press(CLEAR);
        assertArrayEquals(new SmileIcon[] {before[2]}, editor.getSmiles());
        // The second CLEAR and the RIGHT act on an empty pack and must not fail.
        press(CLEAR, CLEAR, RIGHT);
        assertEquals(0, editor.getSmiles().length);
    }

    @Test
    public void addsASmileFromAPngAndItsSmilesTxt() throws Exception {
        SmileEditor editor = open("bin0/");
        press(LEFT_SOFT);
        choose("Добавить");
        choose("e:/", "bin1/", "smiles/");
        List<String> pngs = labels();
        // The pngs are listed in file-system order, so they are sorted only for this comparison;
        // picks use the unsorted list.
        assertEquals(Arrays.asList("../", "1.png", "2.png", "3.png"), sorted(new ArrayList<String>(pngs)));
        choose(pngs.get(1));
        assertEquals("/e:/bin1/smiles/" + pngs.get(1), shown().getImagePath());
        // In the image view DOWN steps to the next listed png, and RIGHT_SOFT returns to the list.
        press(DOWN);
        assertEquals("/e:/bin1/smiles/" + pngs.get(2), shown().getImagePath());
        press(RIGHT_SOFT);
        choose(pngs.get(2));
        // After a png is picked, the browser shows only "../" in smiles/, and smiles.txt is chosen
        // one folder up to supply the name and identifiers.
        assertEquals(Arrays.asList("../"), labels());
        choose("../", "smiles.txt");
        assertEquals(editor, screen());
        assertEquals(4, editor.getSmiles().length);
        // Adding bin1's 5-pixel smile to bin0's 4-pixel smiles makes the cells 7 wide.
        assertEquals(7, editor.getCellWidth());
        SmileIcon added = editor.getSmiles()[3];
        // Maps file "1.png" to smile 0, whose entry in smiles.txt is "smile 0".
        int number = pngs.get(2).charAt(0) - '1';
        assertEquals("/e:/bin1/smiles/" + pngs.get(2), added.getImagePath());
        assertEquals("smile " + number, added.getInfo().getName());
        assertEquals(ids(number), added.getInfo().joinItems());
    }

    @Test
    public void aPngNamedWithoutANumberAddsNothing() throws Exception {
        SmileEditor editor = open("bin0/");
        press(LEFT_SOFT);
        choose("Добавить");
        choose("e:/", "a.png");
        // The alert appears while the browser stays open, so the next choose goes on from the
        // root.
        assertEquals("Неверное имя файла.", alert());
        choose("a.png", "bin1/", "smiles.txt");
        // Choosing a.png again and then a smiles.txt ends in a failure alert and back in the
        // editor, with its three smiles untouched.
        assertTrue(alert().startsWith("Невозможно добавить смайл."));
        assertEquals(editor, screen());
        assertEquals(3, editor.getSmiles().length);
    }

    private static SmileIcon shown() {
        return ImageViewScreen.getSource((ImageViewScreen) screen());
    }

    @Test
    public void showsTheWholeImagePansAndSteps() throws Exception {
        SmileEditor editor = open("grid/");
        press(RIGHT_SOFT);
        choose("Показать");
        assertEquals(editor.getSmiles()[0], shown());
        // Smile 0's strip is 2 × 80 = 160 pixels, and RIGHT leaves its offset at 0. Smile 1's
        // strip is 3 × 80 = 240, so RIGHT pans it by 10.
        press(RIGHT);
        assertEquals(0, field(screen(), "scrollOffset"));
        press(DOWN);
        assertEquals(editor.getSmiles()[1], shown());
        press(RIGHT);
        assertEquals(-10, field(screen(), "scrollOffset"));
        // Panning is clamped: LEFT stops at 0, and ten RIGHT presses stop where the 240-pixel
        // strip's right edge meets the screen's.
        press(LEFT, LEFT);
        assertEquals(0, field(screen(), "scrollOffset"));
        for (int i = 0; i < 10; i++) {
            press(RIGHT);
        }
        assertEquals(ScreenCanvas.getInstance().getWidth() - 240, field(screen(), "scrollOffset"));
        press(UP);
        assertEquals(editor.getSmiles()[0], shown());
        press(RIGHT_SOFT);
        assertEquals(editor, screen());
    }

    @Test
    public void switchesTheBackground() throws Exception {
        open("bin0/");
        press(RIGHT_SOFT);
        choose("Черный фон");
        // background is static and outlives this test, which ends with it white.
        assertEquals(0, BaseScreen.background);
        press(RIGHT_SOFT);
        choose("Белый фон");
        assertEquals(0xFFFFFF, BaseScreen.background);
    }

    @Test
    public void savesEachLayoutAndOpensItAgain() throws Exception {
        String[] layouts = {"Jimm aspro, D[i]Chat", "Jimm XaTTaB", "Jimm"};
        for (int kind = 0; kind < 3; kind++) {
            // The target folder is made beforehand with java.io, because the save browser chooses
            // an existing folder through "Открыть" and "Выбрать".
            new File(root, "out" + kind).mkdirs();
            Jase.setScreen(new AboutScreen());
            SmileIcon[] saved = open("bin1/").getSmiles();
            press(RIGHT_SOFT);
            choose("Сохранить");
            choose("e:/", "Открыть", "out" + kind + "/", "Выбрать");
            choose(layouts[kind]);
            assertEquals("Сохранение завершено.", alert());
            assertTrue(new File(root, "out" + kind + "/smiles/3.png").isFile());
            assertTrue(new File(root, "out" + kind + "/smiles/animate." + (kind == 2 ? "txt" : "bin")).isFile());

            Jase.setScreen(new AboutScreen());
            SmileIcon[] opened = open("out" + kind + "/").getSmiles();
            assertEquals(3, opened.length);
            for (int i = 0; i < 3; i++) {
                String name = saved[i].getInfo().getName();
                // Layout "Jimm" writes names with '_' instead of spaces, as kind 2 packs do.
                assertEquals(kind == 2 ? name.replace(' ', '_') : name, opened[i].getInfo().getName());
                assertEquals(saved[i].getInfo().joinItems(), opened[i].getInfo().joinItems());
                assertEquals(saved[i].getFrameWidth(), opened[i].getFrameWidth());
                assertArrayEquals(saved[i].frameSteps, opened[i].frameSteps);
                assertArrayEquals(saved[i].frameDelays, opened[i].frameDelays);
            }
        }
        // Saved twice over its own folder after a move, the pack keeps every image.
        SmileEditor editor = (SmileEditor) screen();
        press(LEFT_SOFT);
        choose("Переместить");
        press(RIGHT, LEFT_SOFT);
        for (int i = 0; i < 2; i++) {
            press(RIGHT_SOFT);
            choose("Сохранить");
            choose("e:/", "Открыть", "out2/", "Выбрать", "Jimm");
            assertEquals("Сохранение завершено.", alert());
        }
        Jase.setScreen(new AboutScreen());
        SmileIcon[] opened = open("out2/").getSmiles();
        for (int i = 0; i < 3; i++) {
            // Smile i's strip is 5 × (i + 2) pixels wide, so a png written under the wrong number
            // would change a width here.
            assertEquals(editor.getSmiles()[i].getImage().getWidth(), opened[i].getImage().getWidth());
        }
    }

    @Test
    public void opensAPackOfOneSmile() throws Exception {
        // The pack's count is 1.
        assertEquals(1, open("one/").getSmiles().length);
    }

    @Test
    public void menuKeysWrapJumpPageAndShowTheLabel() throws Exception {
        SmileEditor editor = open("bin0/");
        press(LEFT_SOFT);
        // Over the menu whose first item is "animate.*" and last is "Добавить", the expected table
        // has '7' and '9' land on the last item, '1' and '3' on the first, and UP and DOWN wrap
        // between them.
        int[] keys = {'7', '1', UP, DOWN, '9', '3'};
        String[] labels = {"Добавить", "animate.*", "Добавить", "animate.*", "Добавить", "animate.*"};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + i, labels[i], menu().getSelectedLabel());
        }
        press('*');
        // '*' shows the selected label in an alert, and RIGHT_SOFT returns to the editor.
        assertEquals("animate.*", ((Alert) screen()).getString());
        press(RIGHT_SOFT);
        assertEquals(editor, screen());
    }

    @Test
    public void backReturnsToTheAboutScreen() throws Exception {
        open("bin0/");
        press(RIGHT_SOFT);
        // "Назад" in the right soft menu leaves the editor for the About screen.
        choose("Назад");
        assertTrue(screen() instanceof AboutScreen);
    }
}
