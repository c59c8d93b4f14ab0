/*
 * Reads and writes one identity through a single AtomicFile: load parses the whole file on every
 * call, with nothing cached, and save writes a complete new copy that replaces the old one only
 * when finishWrite succeeds.
 */
package org.zalsato.nativeclient;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One identity (keys, account id, nickname, session flag) kept as JSON in a file of the app's
 * private files folder, which only the app can read. AtomicFile keeps the earlier copy readable if
 * a write fails partway.
 */
final class PrivateIdentity {
    private final AtomicFile file;

    PrivateIdentity(Context context) { this(context, "identity.sec"); }

    PrivateIdentity(Context context, String name) {
        file = new AtomicFile(new File(context.getFilesDir(), name));
    }

    /** The saved identity, or null when none was saved. */
    JSONObject load() throws Exception {
        try {
            // A missing file means nothing was saved yet; text that isn't a JSON object throws
            // JSONException to the caller.
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException absent) {
            return null;
        }
    }

    void save(JSONObject identity) throws Exception {
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(identity.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial copy so the previous one stays current, and the
            // rethrow tells the caller the save failed.
            file.failWrite(stream);
            throw error;
        }
    }
}
