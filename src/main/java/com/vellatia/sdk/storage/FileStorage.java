package com.vellatia.sdk.storage;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileStorage {
    public String path;

    public FileStorage() {
        this.path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/user.txt";
    }

    public String loadContent(Context context) {
        String str = null;
        File file = new File(context.getFilesDir(), "content.txt");
        if (file.exists()) {
            str = readFile(file);
        }
        return str;
    }

    public final String readFile(File file) {
        FileInputStream fileInputStream = null;
        String str = "";
        try {
            fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] bArr = new byte[1024];
            while (true) {
                int read = fileInputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                bytes.write(bArr, 0, read);
            }
            str = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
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
        return str;
    }

    public void saveContent(Context context, String str) {
        try {
            File file = new File(context.getFilesDir(), "content.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            writeFile(file, str);
        } catch (Exception e) {
        }
    }

    public final void writeFile(File file, String str) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(str.getBytes(StandardCharsets.UTF_8));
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
