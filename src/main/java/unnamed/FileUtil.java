package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for saved images and downloaded packages.
 */
public class FileUtil {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the file and its missing folders; true when it exists afterwards.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the file's permissions as the chmod command does, e.g. "777".
     */
    public static boolean chmod(String mode, String path) {
        try {
            return Runtime.getRuntime().exec(new String[]{"chmod", mode, path}).waitFor() == 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
