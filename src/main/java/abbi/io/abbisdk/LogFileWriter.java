/*
 * Collects formatted log lines in memory and, every 200 entries, hands the full batch to a
 * background task that appends it to WMLogger.txt in the app's files directory. The first batch
 * this writer writes deletes any existing file first. exportLogFile copies the last 5,000,000
 * bytes of that file to copy_WMLogger.txt and returns the copy. Writes and exports share the
 * writing flag: whichever finds it taken skips its work instead of waiting. Both take their
 * Context from ConfigManager, which must already hold one.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogFileWriter {

    private boolean firstWrite = true;
    private AtomicBoolean writing = new AtomicBoolean(false);
    private int maxBufferedEntries = 200;
    private long maxFileBytes = 5000000L;
    private String logFileName = "WMLogger.txt";
    /**
     * Filled by append. Once it is full, the whole array goes to a write task and a fresh array
     * replaces it, so the task keeps its own batch while new entries land elsewhere.
     */
    private String[] buffer = new String[maxBufferedEntries];
    private int bufferIndex = 0;

    class LogWriteTask extends AsyncTask<String[], Integer, Void> {
        @Override
        protected Void doInBackground(String[]... entries) {
            String[] logs = entries[0];
            if (logs == null) {
                return null;
            }
            Context context = ConfigManager.getInstance().getContext();
            try {
                // When another write or an export holds the flag, this batch is skipped rather
                // than queued, and its lines are lost.
                if (!writing.getAndSet(true)) {
                    File logfile = new File(context.getFilesDir(), logFileName);
                    // Only the first batch of this writer clears the old file; later batches
                    // append to it.
                    if (firstWrite && logfile.exists()) {
                        logfile.delete();
                    }
                    firstWrite = false;
                    if (!logfile.exists()) {
                        logfile.createNewFile();
                    }
                    FileOutputStream fp = new FileOutputStream(logfile, true);
                    OutputStreamWriter writer = new OutputStreamWriter(fp);
                    for (String line : logs) {
                        writer.append(line).append("\n");
                    }
                    writer.close();
                    fp.close();
                    writing.set(false);
                }
            } catch (Exception ex) {
                Log.e("Tour", "Problem on writing to log file: " + ex.getMessage());
                writing.set(false);
            }
            return null;
        }
    }

    // Copies at most the last maxFileBytes bytes of source into destination; false when it fails.
    private boolean copyTail(File source, File destination){
        try {
            RandomAccessFile raf = new RandomAccessFile(source,"r");
            // A 5,000,300-byte file starts the copy at byte 300, leaving 5,000,000 bytes. A
            // 4,000-byte file gives a negative start, so it is copied whole from 0.
            long startPos = raf.length() - maxFileBytes;
            raf.seek(startPos > 0 ? startPos : 0);

            OutputStream fos = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int nRead = 0;
            while((nRead=raf.read(buf)) > 0)
            {
                fos.write(buf,0,nRead);
            }
            fos.close();
            raf.close();
            return true;
        }
        catch(Exception ex) {
            Log.e("Tour", "Problem on copying log file: " + ex.getMessage());
            return false;
        }
    }
    /**
     * Returns the copy, or null when a write held the flag at the time of the call or the copy
     * failed.
     */
    public File exportLogFile(){

        File copy = null;
        boolean exporting = !writing.getAndSet(true);

        try {
            if (exporting) {
                Context context = ConfigManager.getInstance().getContext();
                File source = new File(context.getFilesDir(), logFileName);
                copy = new File(context.getFilesDir(), "copy_" + logFileName);

                // A failed copy returns null rather than a partial file.
                if (!copyTail(source,copy)) copy = null;

            }
        } catch (Exception ex) {
            Log.e("Tour", "Problem on getting log file: " + ex.getMessage());
        } finally {
            if (exporting) writing.set(false);
            return copy;
        }
    }

    /**
     * Synchronized so concurrent loggers do not share an index. Entries stay in memory until the
     * 200th arrives, so fewer than that are neither in the file nor in an export.
     */
    public synchronized void append(LogEntry entry){
        buffer[bufferIndex++] = entry.toString();
        if (bufferIndex == maxBufferedEntries) {
            new LogWriteTask().execute(buffer);

            buffer = new String[maxBufferedEntries];
            bufferIndex = 0;
        }
    }
}
