/*
 * Unpacks a zip archive into a folder, recreating each entry's path below that folder.
 */
package hr.fer.oop.grading.moodle.files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileCompressUtils {

    /**
     * Extracts every entry, folders too, into targetDir; a failure is thrown as a RuntimeException.
     */
    public void extractZip(Path zip, Path targetDir) {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = targetDir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are made here because an archive may list files without their folder
                    // entries, as the zip helper in AppTest writes them.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // Copy does not overwrite, so a file already at the target throws
                        // FileAlreadyExistsException, which ends up wrapped in the
                        // RuntimeException; extracting twice into one folder fails.
                        Files.copy(in, target);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Can not extract " + zip, e);
        }
    }
}
