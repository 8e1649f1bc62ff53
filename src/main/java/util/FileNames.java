package util;

import java.io.File;

/**
 * Paths for the files that the editor writes. They lie in java.io.tmpdir, which Android points at
 * the app's own cache folder, so the app can always write them.
 */
public final class FileNames {
    private FileNames() {
    }

    /** The full path of a file named name + extension, for example ("123", ".wav"). */
    public static String concat(String name, String extension) {
        File folder = new File(System.getProperty("java.io.tmpdir"));
        folder.mkdirs();
        return new File(folder, name + extension).getAbsolutePath();
    }
}
