/*
 * A static file logger. init sets the path and the size cap, and each trace formats a timestamped
 * line with a level letter, then appends it to the file. Before appending, write checks whether
 * the line would push the file over the cap; if so, keepNewest first rewrites the file in place,
 * keeping only its newest whole lines. init and write share the class lock, so within the process
 * lines from different threads never interleave.
 */
package com.lorvatix.mobile.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The libraries' log file: each trace is one line appended to the file given to init. When a line
 * would take the file past its size limit, the oldest lines are dropped first, down to half the
 * limit, so the file stays under it.
 */
public final class MLog {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static File file;
    private static long maxBytes;

    private MLog() {
    }

    public static synchronized void init(String path, long maxBytes) {
        MLog.file = new File(path);
        MLog.maxBytes = maxBytes;
    }

    public static void traceError(String message) {
        write("E", message);
    }

    public static void traceInfo(String message) {
        write("I", message);
    }

    private static synchronized void write(String level, String message) {
        // Traces before init have no file to go to.
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        byte[] line = (time + " " + level + " " + message + "\n").getBytes(UTF8);
        // A single line longer than the whole cap is cut to its first maxBytes bytes, then decoded
        // and re-encoded so the cut bytes form valid UTF-8.
        if (line.length > maxBytes) {
            line = new String(line, 0, (int) maxBytes, UTF8).getBytes(UTF8);
        }
        try {
            File dir = file.getParentFile();
            // The parent directories are created on first use.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Trimming aims at half the cap minus the new line, so after the append the file holds
            // about half the cap. For example, with maxBytes 1000 and a 100-byte line, up to 400
            // bytes are kept and the file then grows to at most 500.
            if (file.length() + line.length > maxBytes) {
                keepNewest(maxBytes / 2 - line.length);
            }
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(line);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Write errors are only reported to logcat; the trace is lost and the caller is never
            // told.
            android.util.Log.e("MLog", "cannot write " + file, e);
        }
    }

    /** Keeps the newest whole lines of the file that fit in budget bytes. */
    private static void keepNewest(long budget) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            long length = raf.length();
            // start is where the kept tail begins. A budget of 0 or less keeps nothing, and a
            // budget at or above the file length keeps all of it.
            long start = Math.max(0, length - Math.max(0, budget));
            byte[] tail = new byte[(int) (length - start)];
            raf.seek(start);
            raf.readFully(tail);
            int from = 0;
            // A cut inside a line drops the rest of that line too.
            if (start > 0) {
                // If the byte before start is a newline, the tail already begins on a whole line.
                // Otherwise the cut skips to just past the next newline, or to the end if there is
                // none.
                raf.seek(start - 1);
                if (raf.read() != '\n') {
                    while (from < tail.length && tail[from] != '\n') {
                        from++;
                    }
                    from = Math.min(tail.length, from + 1);
                }
            }
            // The kept bytes are copied to the front of the same file, which is then truncated to
            // their length; no temporary file is used.
            raf.seek(0);
            raf.write(tail, from, tail.length - from);
            raf.setLength(tail.length - from);
        } finally {
            raf.close();
        }
    }
}
