package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file of the phone's file system opened for reading. Paths look like "/e:/pack/smiles.txt".
 */
public final class Resource {

    private final String path;

    public Resource(String path) {
        this.path = path;
    }

    /**
     * @return the file's contents, or null when the file can't be opened
     */
    public final InputStream openStream() {
        try {
            // Opened read-only, unlike FileHandle, so a file that can only be read still opens.
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            try {
                // The stream stays readable after its connection is closed.
                return fc.openInputStream();
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing file, gives null, so every caller has to check for
            // null.
            return null;
        }
    }
}
