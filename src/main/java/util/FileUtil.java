package util;

import java.io.File;
import java.io.FileNotFoundException;

public class FileUtil {

    /**
     * Throws when the file is missing, so a load fails with the file's name.
     */
    public static void ensureExists(File file) throws FileNotFoundException {
        if (!file.exists()) {
            // The message is the absolute path, so the failing file is named.
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }
}
