/*
 * Reads a whole asset into a String in the given charset by copying it through a reader with
 * Guava's CharStreams. An IOException from opening or reading is rethrown unchecked by
 * Throwables.propagate. The reader is closed in finally, including when it is still null because
 * open failed.
 */
package com.tallevex.carmen.utils;

import android.content.res.AssetManager;

import com.google.common.base.Throwables;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class AssetManagers {

    /** Obtains the asset as a String. */
    public static String getAssetAsString(AssetManager assetManager, String pathToAsset, Charset charset) {
        StringBuilder out = new StringBuilder();
        InputStreamReader isr = null;

        try {
            isr = new InputStreamReader(assetManager.open(pathToAsset), charset);
            CharStreams.copy(isr, out);
        } catch (IOException e) {
            Throwables.propagate(e);
        } finally {
            try {
                // With suppression on, close errors are logged and swallowed, so the catch below
                // never runs.
                Closeables.close(isr, true /* suppressException */);
            } catch (IOException e) {
                // Cannot reach here.
            }
        }
        return out.toString();
    }
}
