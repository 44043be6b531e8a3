/*
 * Reads and writes whole files as UTF-8 text in two places. One is an app-private content.txt,
 * used by loadContent and saveContent. The other is the public path on external storage, which
 * callers write through writeFile. Each write replaces the file's contents. Read failures return
 * null and write failures are dropped.
 */
package com.vellatia.sdk.storage;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileStorage {
    /**
     * Set once in the constructor but public and mutable, so callers may redirect writes.
     */
    public String path;

    public FileStorage() {
        this.path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/user.txt";
    }

    /**
     * Returns null when the file is missing or unreadable, and "" for an empty file.
     */
    public String loadContent(Context context) {
        String content = null;
        File file = new File(context.getFilesDir(), "content.txt");
        if (file.exists()) {
            content = readFile(file);
        }
        return content;
    }

    /**
     * Collects all bytes in 1 KB chunks and decodes them once at the end, so a multi-byte
     * character split across chunks still decodes correctly. An Exception returns null; any other
     * Throwable is rethrown after closing.
     */
    public final String readFile(File file) {
        FileInputStream fileInputStream = null;
        String content = "";
        try {
            fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                bytes.write(buffer, 0, read);
            }
            content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            try {
                fileInputStream.close();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e3) {
                    return null;
                }
            }
            return null;
        } catch (Throwable th) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e4) {
                }
            }
            throw th;
        }
        return content;
    }

    /**
     * Creates the file if needed, then overwrites it. All failures are ignored, so the caller
     * cannot tell whether the save happened.
     */
    public void saveContent(Context context, String content) {
        try {
            File file = new File(context.getFilesDir(), "content.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            writeFile(file, content);
        } catch (Exception e) {
        }
    }

    /**
     * Opening without append truncates the file first, so a null content throws after truncation
     * and leaves the file empty. Exceptions are swallowed; other Throwables are rethrown.
     */
    public final void writeFile(File file, String content) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
            try {
                fileOutputStream.close();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e4) {
                }
            }
            throw th;
        }
    }
}
