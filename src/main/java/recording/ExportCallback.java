/*
 * Callback that a recording export calls once it has finished.
 */
package recording;

import java.io.File;

/** The end of a recording export: the file written, or false and null. */
public interface ExportCallback {
    void onExportFinished(boolean success, File file);
}
