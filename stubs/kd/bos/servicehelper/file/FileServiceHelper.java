// Stand-in for the host platform: the file service keeps a file under the temp folder and
// gives back its url (here its path).
package kd.bos.servicehelper.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceHelper {

    public static String upload(String path, byte[] data) {
        Path file = Paths.get(System.getProperty("java.io.tmpdir"), "pds-files", path);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.toString();
    }
}
