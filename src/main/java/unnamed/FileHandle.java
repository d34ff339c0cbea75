/*
 * Performs single file-system operations on one fixed path through the JSR-75 FileConnection API:
 * creating a folder, reading a file whole, replacing a file's contents and listing a folder.
 * mkdir, write and list each open a read-write connection and close it in a finally block. read
 * goes through Resource instead, which opens the file read-only and gives null on failure, and
 * read turns that null into an IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file or folder of the phone's file system. Paths look like "/e:/pack/smiles.txt", and folder
 * paths end with '/'.
 */
public final class FileHandle {

    private final String path;

    public FileHandle(String path) {
        this.path = path;
    }

    private FileConnection open() throws IOException {
        return (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
    }

    /**
     * Creates the folder unless it already exists.
     */
    public final void mkdir() throws IOException {
        FileConnection fc = open();
        try {
            // The check makes mkdir repeatable, because FileConnection.mkdir throws IOException on
            // a folder that already exists.
            if (!fc.exists()) {
                fc.mkdir();
            }
        } finally {
            fc.close();
        }
    }

    public final byte[] read() throws IOException {
        InputStream in = new Resource(path).openStream();
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Creates the file, or replaces what it held.
     */
    public final void write(byte[] data) throws IOException {
        FileConnection fc = open();
        try {
            // truncate(0) drops the old bytes so that shorter data leaves no stale tail, and
            // create throws on an existing file, hence the branch.
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            out.write(data);
            out.close();
        } finally {
            fc.close();
        }
    }

    /**
     * @return the names of the folder's entries; folder names end with '/'
     */
    public final String[] list() throws IOException {
        FileConnection fc = open();
        try {
            Vector names = new Vector();
            for (Enumeration en = fc.list(); en.hasMoreElements();) {
                names.addElement(en.nextElement());
            }
            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } finally {
            fc.close();
        }
    }
}
