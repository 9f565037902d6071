/*
 * Packs the regular files directly inside dir/folderName into a flat zip at dir/zipName,
 * overwriting any archive already there; subfolders are skipped and each entry carries only the
 * bare file name.
 */
package com.valvivia.qpgame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Zips every file in dir/folderName into dir/zipName, replacing an older archive.
     */
    public static void zipFolder(String folderName, String zipName, String dir) {
        File[] files = new File(dir, folderName).listFiles();
        // The archive is created or emptied before the listing is checked, so a missing folder or
        // a failed listing still leaves an empty zip behind.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, zipName)))) {
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            // I/O errors are only printed; the caller gets no signal, and the archive may hold
            // just the entries written before the failure.
            e.printStackTrace();
        }
    }
}
