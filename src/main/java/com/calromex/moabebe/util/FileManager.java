/*
 * Single shared helper, reached through the lazily created getInstance, for the app's storage. It
 * creates subdirectories under the app's internal files directory, reports free and total space
 * for internal and external storage, copies files, and Base64-encodes a file's bytes. Space
 * figures are StatFs block counts times block size, using the long getters on API 18 and up. Free
 * sizes are whole megabytes, while the total-size methods return bytes. validationSpace builds on
 * the free-size methods.
 */
package com.calromex.moabebe.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class FileManager {

    public static final int FREE_SPACE_LETTER = 100;
    public static final int FREE_SPACE_MUSIC = 300;
    public static final int FREE_SPACE_ULTRA = 500;

    private static final String APP_DIR_NAME = "moabebe";
    private static final String ULTRA_DIR_NAME = "ultra";
    private static final String LETTER_DIR_NAME = "letter";
    private static final String MUSIC_DIR_NAME = "music";

    private static FileManager instance = null;

    /**
     * Integer division truncates at each step, so 3,145,727 bytes gives 2, not 3.
     */
    private long bytesToMegabytes(long bytes) {
        return bytes / 1024L / 1024L;
    }

    private String getExternalPath() {
        String path = "";

        path = Environment.getExternalStorageDirectory().getAbsolutePath();

        return path;
    }

    private String getInternalPath(Context context) {
        String appDir = context.getFilesDir().getPath();
        LogUtil.d(FileManager.class.getName(), "getInternalPath(), appDir : " + appDir);

        return appDir;
    }

    /**
     * Divides by 1024 at most twice, truncating each time, then inserts commas every three digits
     * from the right. 500,000 bytes gives "488KB"; 5,368,709,120 bytes gives 5120 and "5,120MB";
     * 1,023 bytes stays unscaled as "1,023" with no suffix.
     */
    private String formatFileSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder sb = new StringBuilder(Long.toString(size));
        // Starts three from the end and moves left, stopping before index 0 so there is never a
        // leading comma.
        for (int i = sb.length() - 3; i > 0; i -= 3)
            sb.insert(i, ',');

        if (suffix != null)
            sb.append(suffix);

        return sb.toString();
    }

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }

        return instance;
    }

    /**
     * MEDIA_MOUNTED always passes. MEDIA_MOUNTED_READ_ONLY passes only when writable is false, and
     * every other state fails.
     */
    public boolean availableExternalStorage(boolean writable) {

        boolean available;

        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        } else if (!writable && android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            available = true;
        } else {
            available = false;
        }

        return available;
    }

    /**
     * Returns false when origin is null or missing, or when any exception occurs while opening,
     * reading or writing. Otherwise newFile is truncated and filled with origin's bytes in 1 KB
     * chunks. Its parent directory must already exist, because FileOutputStream creates only the
     * file itself.
     */
    public boolean copyFile(File origin, File newFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean isFileExist = true;
        LogUtil.d(FileManager.class.getName(), "copyFile(), origin : " + origin + ", newFile : " + newFile);

        try {
            if (origin != null && origin.exists()) {
                fis = new FileInputStream(origin);
                fos = new FileOutputStream(newFile);
                byte buf[] = new byte[1024];
                int length = 0;

                while ((length = fis.read(buf, 0, buf.length)) != -1) {
                    fos.write(buf, 0, length);
                }

                fos.close();
            } else {
                isFileExist = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isFileExist = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }

        return isFileExist;
    }

    /**
     * Reads the whole file into memory and returns it as a Base64 string. A read failure after
     * opening returns the empty string. If the file can't be opened, fis stays null, the close in
     * finally throws, and the method returns null.
     */
    public String fileToString(File file) {

        String fileString = new String();

        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len = 0;

            while ((len = fis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            byte[] fileArray = baos.toByteArray();
            fileString = new String(Base64.encodeBase64(fileArray));

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return fileString;
    }

    /**
     * Returns -1 when external storage isn't mounted writable. Example: 262,144 available blocks
     * of 4,096 bytes is 1,073,741,824 bytes, which bytesToMegabytes turns into 1024.
     */
    public long getExternalMemorySize() {
        long freeSize = -1;
        boolean externalAvail = availableExternalStorage(true);

        if (externalAvail) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = 0;
            long availableBlocks = 0;

            // The long getters exist from API 18. Earlier releases use the int getters, and the
            // product is still computed in long because blockSize is long.
            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }

            freeSize = bytesToMegabytes(availableBlocks * blockSize);
        }

        return freeSize;
    }

    /**
     * Uses the same calculation for the data partition, with no availability check, so it never
     * returns -1.
     */
    public long getInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = 0;
        long availableBlocks = 0;

        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        long freeSize = bytesToMegabytes(availableBlocks * blockSize);

        return freeSize;
    }

    /**
     * Creates the letter directory under internal storage on first use. getMusicDirPath and
     * getUltraDirPath repeat this with their own directory names.
     */
    public File getLetterDirPath(Context context) {
        File path = null;

        path = new File(getInternalPath(context), LETTER_DIR_NAME);
        if (!path.exists()) {
            path.mkdirs();
        }

        LogUtil.d("FileManager", "getLetterDirPath() : " + path.getPath());

        return path;
    }

    public File getMusicDirPath(Context context) {
        File path = null;

        path = new File(getInternalPath(context), MUSIC_DIR_NAME);
        if (!path.exists()) {
            path.mkdirs();
        }
        LogUtil.d("FileManager", "getMusicDirPath() : " + path.getPath());

        return path;
    }

    /**
     * Counts all blocks rather than available ones and returns bytes, not megabytes. -1 still
     * means external storage isn't writable.
     */
    public long getTotalExternalMemorySize() {
        long freeSize = -1;
        boolean externalAvail = availableExternalStorage(true);

        if (externalAvail) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = 0;
            long availableBlocks = 0;

            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getBlockCount();
            }

            freeSize = availableBlocks * blockSize;
        }

        return freeSize;
    }

    public long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = 0;
        long availableBlocks = 0;

        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getBlockCount();
        }

        long freeSize = availableBlocks * blockSize;

        return freeSize;
    }

    public File getUltraDirPath(Context context) {
        File path = null;

        path = new File(getInternalPath(context), ULTRA_DIR_NAME);
        if (!path.exists()) {
            path.mkdirs();
        }
        LogUtil.d("FileManager", "getUltraDirPath() : " + path.getPath());

        return path;
    }

    /**
     * Uses the shared public Downloads directory on external storage, not the private ultra
     * directory, and creates it if it is absent.
     */
    public File getUltraDirPathForGallery() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!path.exists()) {
            path.mkdirs();
        }

        return path;
    }

    /**
     * limitSpace is in megabytes, matching the free-size methods, and must be strictly exceeded.
     * An external size of -1 returns true. Example: internal with 300 MB free and limitSpace 300
     * gives false, while 301 MB gives true.
     */
    public boolean validationSpace(boolean isInternal, long limitSpace) {
        long freeSize;
        if (isInternal) {
            freeSize = getInternalMemorySize();
        } else {
            freeSize = getExternalMemorySize();
        }

        LogUtil.d(FileManager.class.getName(), "isAvailableSpace(), isInternal : " + isInternal +
                ", freeSize : " + freeSize);
        return freeSize > limitSpace || freeSize == -1 ? true : false;
    }
}
