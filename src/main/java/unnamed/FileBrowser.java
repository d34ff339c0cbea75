/*
 * Walks the device file system in a ScrollableScreen, listing roots, folders and either .txt or
 * .png files depending on mode, and hands chosen files to SmileLoader. A .txt opens a new
 * SmileEditor, or adds a smile to the parent editor once an image has been confirmed. A .png is
 * previewed on first choice and confirmed by choosing it again. In mode 2 a folder can be picked
 * as a save target; one of three formats is then chosen, and every smile of the parent SmileEditor
 * is written there with its text and animation tables.
 */
package unnamed;

import jase.Jase;
import jase.SmileLoader;
import jase.TextCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser implements MenuListener {

    /**
     * 0 lists .txt files and 1 lists .png files. Other values list folders only, and 2 also offers
     * the folder actions.
     */
    private int mode;
    private String currentPath = "/";
    /**
     * Full path of the last .png chosen. While it is null, a .txt opens a new editor instead of
     * adding to the current one.
     */
    private String lastPath;
    private ScrollableScreen menu;

    public FileBrowser(BaseScreen parent, int mode) {
        this.mode = mode;
        menu = new ScrollableScreen(parent);
        menu.setListener(this);

        refreshList();
    }

    /**
     * The folder entries and the two folder actions use kind -1, while the three format items
     * carry kind 0, 2 or 1 as the save format, so kind alone separates saving from browsing.
     */
    public final void onItemSelected(ScrollableScreen invoker, byte kind) {
        String str = invoker.getSelectedLabel();

        // The folder actions screen uses this listener too. "Выбрать" turns the main menu into the
        // format list for the folder now in currentPath, and "Открыть" lists that folder.
        if (str.equals("Выбрать")) {
            menu.clearItems();
            menu.addItem("Jimm aspro, D[i]Chat", (byte) 0);
            menu.addItem("Jimm", (byte) 2);
            menu.addItem("Jimm XaTTaB", (byte) 1);
            Jase.setScreen(menu);
            return;
        } else if (str.equals("Открыть")) {
            refreshList();
            return;
        }

        if (kind >= 0) {
            try {
                byte format = kind;
                // Here the invoker is the main menu, whose parent is the screen given to the
                // constructor; a save needs that screen to be a SmileEditor.
                SmileEditor editor = (SmileEditor) invoker.getParent();
                SmileIcon[] images = editor.getSmiles();
                int ct = images.length;
                String smileDir = currentPath + "smiles/";
                // Every png is read before any is written, since the pack may be saved over the
                // folder it was read from.
                byte[][] pngs = new byte[ct][];
                for (int i = 0; i < ct; i++) {
                    pngs[i] = new FileHandle(images[i].getImagePath()).read();
                }
                new FileHandle(smileDir).mkdir();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ByteArrayOutputStream anim = new ByteArrayOutputStream();

                // Format 2 starts smiles.txt with a fixed line; the others start it with the
                // editor's cell width.
                if (format == 2) {
                    os.write(TextCodec.encodeText("Made by JaSE\r\n"));
                } else {
                    os.write(TextCodec.encodeText(Integer.toString(editor.getCellWidth()) + "\r\n"));
                }

                for (int i = 0; i < ct; i++) {
                    // Images are named 1.png, 2.png and so on, while formats 1 and 2 write the
                    // zero-based index i ahead of each text line.
                    new FileHandle(smileDir + (i + 1) + ".png").write(pngs[i]);
                    // A later save reads the smile from the file it was saved to.
                    images[i].setImagePath(smileDir + (i + 1) + ".png");
                    switch (format) {
                        case 1: {
                            os.write(TextCodec.encodeText(Integer.toString(i)));
                            break;
                        }
                        case 2: {
                            os.write(TextCodec.encodeText(Integer.toString(i)));
                            break;
                        }
                    }
                    os.write(TextCodec.encodeText(formatLines(format, images[i].getInfo().getName(), images[i].getInfo().toArray())));
                    anim.write(encodeSmile(format, images[i], i + 1, ct));
                }

                // Format 2 gets a text animation table, and the others get a binary one.
                if (format == 2) {
                    new FileHandle(smileDir + "animate.txt").write(anim.toByteArray());
                } else {
                    new FileHandle(smileDir + "animate.bin").write(anim.toByteArray());
                }
                new FileHandle(currentPath + "smiles.txt").write(os.toByteArray());

                Jase.setScreen(editor);
                Jase.alert("Сохранение завершено.");

            } catch (IOException e) {
                showError();
            }
            return;
        }

        // "../" drops the last folder: "/E:/pics/" trims to "/E:/pics", its last "/" is at index
        // 3, and currentPath becomes "/E:/".
        if (str.equals("../")) {
            String nextPath = currentPath.substring(0, currentPath.length() - 1);
            int nameStart = nextPath.lastIndexOf('/') + 1;
            currentPath = currentPath.substring(0, nameStart);
        } else {
            currentPath += str;
        }
        boolean previewShown = false;
        if (str.endsWith(".txt")) {
            SmileLoader loader;
            try {
                loader = new SmileLoader();
                // With no image chosen, the loader is given the menu; once an image is chosen, it
                // gets that image's path and no screen.
                loader.load(currentPath, lastPath, lastPath == null ? invoker : null);
            } catch (IOException ioe) {
                showError();
                return;
            }
            if (lastPath == null) {
                // Without smiles the loader has shown why and returned to the About screen.
                if (loader.smiles != null) {
                    Jase.setScreen(new SmileEditor(loader));
                }
            } else {
                ((SmileEditor) invoker.getParent()).addSmile(loader);
                invoker.returnToParent();
            }
            return;
        }

        // The first choice of a .png previews it and returns. Choosing the same file again skips
        // the preview, and because mode is now 0 the refreshed list shows .txt files to pair with
        // it.
        if (str.endsWith(".png")) {
            mode = 0;
            if (lastPath == null || !currentPath.equals(lastPath)) {
                try {
                    SmileLoader loader;
                    try {
                        loader = new SmileLoader();
                        loader.load(null, currentPath, null);
                    } catch (IOException ioe) {
                        showError();
                        return;
                    }

                    ImageViewScreen viewer = new ImageViewScreen(loader.getFirstSmile(), invoker);
                    Jase.setScreen(viewer);
                } catch (Exception ignored) {
                }
                previewShown = true;
            }
            lastPath = currentPath;
            int nameStart = currentPath.lastIndexOf('/') + 1;
            // currentPath goes back to the folder so that later names append to it.
            currentPath = currentPath.substring(0, nameStart);

            if (previewShown) {
                return;
            }
        }

        // Only a folder picked in mode 2, from the menu that is on screen, gets the
        // "Открыть"/"Выбрать" prompt; any other choice relists currentPath.
        if (str.endsWith("/") && !str.equals("../") && mode == 2 && ScreenCanvas.isShowing(invoker)) {
            ScrollableScreen actions = new ScrollableScreen(invoker);
            actions.addItem("Открыть", (byte) -1);
            actions.addItem("Выбрать", (byte) -1);
            actions.setListener(this);
            Jase.setScreen(actions);
            return;
        }

        refreshList();
    }

    private static void showError() {
        Jase.setScreen(new AboutScreen());
        Jase.alert("Ошибка чтения.");
    }

    /**
     * Returns the last path segment and keeps a folder's trailing "/": "/E:/pics/a.png" gives
     * "a.png" and "/E:/pics/" gives "pics/".
     */
    private static String fileNameOf(String path) {
        String last = path.substring(0, path.length() - 1);
        return path.substring(last.lastIndexOf('/') + 1);
    }

    /**
     * Builds one smiles.txt line. Format 0 quotes the name and separates with ", "; format 1
     * starts with a tab; format 2 starts with a space, separates with spaces and turns spaces in
     * the name and ids into "_". For name "a b" with ids ":)" and ":-)", format 2 gives " a_b :)
     * :-)" and format 0 gives "\"a b\" :), :-)", each ending in CRLF.
     */
    private static String formatLines(int format, String name, String[] ids) {
        StringBuffer str = new StringBuffer();
        String edelim = (format == 2 ? " " : ", ");

        if ( format == 0 ) {
            str.append( '"' + name + '"' ).append( ' ' );
        } else {
            str.append(format == 1 ? '\t' : ' ');

            if ( format == 2 ) {
                str.append( name.replace( ' ', '_' ) );
            } else {
                str.append( name );
            }

            str.append( edelim );
        }

        final int len = ids.length;
        for (int i = 0; i < len; i++) {
            if ( i > 0 ) {
                str.append( edelim );
            }

            if ( format == 2 ) {
                str.append( ids[i].replace( ' ', '_' ) );
            } else {
                str.append( ids[i] );
            }
        }

        str.append("\r\n");

        return str.toString();
    }

    /**
     * Format 2 yields a text line such as "3.png 20 1,5 2,5": the file, the frame width, then
     * step,delay pairs with delays divided back by 100. The other formats yield bytes, with the
     * total smile count written once before the first smile; ByteArrayOutputStream.write keeps
     * only the low 8 bits of each value.
     */
    private static byte[] encodeSmile(int format, SmileIcon smile, int order, int total) {
        byte[] out = null;
        byte[] steps = smile.frameSteps;
        int[] delays = smile.frameDelays;
        final int ln = steps.length;


        if (format == 2) {
            StringBuffer str = new StringBuffer();
            str.append(Integer.toString(order) + ".png" + " ");
            str.append(Integer.toString(smile.getFrameWidth()));
            for (int i = 0; i < ln; i++) {
                str.append(' ').append(Integer.toString(steps[i])).append(',')
                        .append(Integer.toString(delays[i] / 100));
            }
            str.append("\r\n");
            out = TextCodec.encodeText(str.toString());
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (order == 1) {
                os.write(total);
            }
            os.write(smile.getFrameCount());
            os.write(smile.frameSteps.length);
            for (int i = 0; i < ln; i++) {
                os.write(steps[i]);
                os.write(delays[i] / 100);
            }

            out = os.toByteArray();
        }

        return out;
    }

    private String[] listEntries() {
        String[] list = null;

        // At "/" the entries are the file-system roots with a leading "/". fileNameOf then keeps
        // the root name, and its ":" lets refreshList pick it out.
        if (currentPath.equals("/")) {
            Vector roots = new Vector();
            for (Enumeration en = FileSystemRegistry.listRoots(); en.hasMoreElements();) {
                roots.addElement(en.nextElement());
            }
            list = new String[roots.size()];
            for (int i = 0; i < roots.size(); i++) {
                list[i] = "/" + roots.elementAt(i);
            }
        } else {
            try {
                FileHandle folder = new FileHandle(currentPath);
                list = folder.list();
            } catch (Exception e) {
                // A null result makes refreshList leave the menu as it was.
                showError();
                return null;
            }
        }

        return list;
    }

    private void refreshList() {
        String[] files = listEntries();
        if (files == null) {
            return;
        }
        final int ln = files.length;

        menu.clearItems();

        // Below the roots, every listing starts with "../".
        if (!currentPath.equals("/")) {
            menu.addItem("../", (byte)-1);
        }
        for (int i = 0; i < ln; i++) {
            boolean add = false;
            if (currentPath.equals("/")) {
                add = files[i].indexOf(':') >= 0;
            } else {
                add = files[i].endsWith("/") || (files[i].endsWith(".txt") && mode == 0) || (files[i].endsWith(".png") && mode == 1);
            }
            if (add) {
                menu.addItem(fileNameOf(files[i]), (byte)-1);
            }
        }
        Jase.setScreen(menu);
    }
}
