package com.lannodor.watch_user;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JsonFileHandler {
    private static final String TAG = "JsonFileHandler";

    /**
     * Returns the file's text. A file that can't be read gives "", which the JSON parser rejects.
     */
    public static String readJsonFromFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readJsonFromFile:" + e);
            return "";
        }
    }
}
