package com.lannodor.watch_user;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {
    public static void unzip(File zipFile, File targetDirectory, boolean cleanup) throws IOException {
        // Extracts into a folder named after the archive without ".zip", so "data.zip" goes to
        // target/data. Every ".zip" in the name, in any case, is removed, so "a.zip.ZIP" gives "a".
        File outputDirectory = new File(targetDirectory, zipFile.getName().replaceAll("(?i)\\.zip", ""));

        // With cleanup, earlier contents are removed first so stale files do not survive.
        if (cleanup && outputDirectory.exists()) {
            deleteDirectory(outputDirectory);
        }

        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }

        try (ZipInputStream zipIs = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;

            while ((entry = zipIs.getNextEntry()) != null) {
                File file = new File(outputDirectory, entry.getName());
                // Skip entries whose path would leave the output directory
                if (!file.getCanonicalPath().startsWith(outputDirectory.getCanonicalPath() + File.separator)) {
                    zipIs.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // An archive need not hold an entry for each folder
                    file.getParentFile().mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zipIs.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                    }

                    // Check if the extracted file is a .zip file and unzip recursively
                    if (file.getName().toLowerCase().endsWith(".zip")) {
                        File nestedZipDir = new File(file.getParent(), file.getName().replaceAll("(?i)\\.zip", ""));
                        nestedZipDir.mkdirs();  // Create a new directory for the nested zip
                        unzip(file, file.getParentFile(), cleanup);  // Unzip the nested zip
                        file.delete();  // Delete the nested zip file
                    }
                }
                zipIs.closeEntry();
            }
        }
    }

    // Utility method to delete a directory and its contents
    public static boolean deleteDirectory(File directory) {
        // Deletes depth-first so each directory is empty before it is deleted. The result reflects
        // only the top-level delete.
        if (directory != null && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return directory.delete();
    }
}
