/*
 * Static helpers that copy or read Android asset files and read, write or clear files on the
 * device. The copy, read and write helpers catch their exceptions and only print the stack trace,
 * so callers see a failure only as an empty, partial or missing result. Both text readers join
 * lines with no separator between them.
 */
package com.selritec.saipreprocess.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileUtil {
    /**
     * Deletes only the directory's direct entries and ignores each delete result; a plain file, or
     * a null listing, leaves everything untouched.
     */
    public static void clearFilesUnderDir(File currDir) {
        if (currDir.isDirectory()) {
            File[] fileList = currDir.listFiles();
            if (fileList == null) return;
            for (File file : fileList) {
                file.delete();
            }
        }
    }

    /**
     * @param assetFileName     assets中文件名
     * @param targetFileAbsPath 目标文件（绝对路径）
     */
    public static void copyAssetFile(Context context, String assetFileName, String targetFileAbsPath) {
        // Replaces any existing target file. IOExceptions are only printed, so the method returns
        // normally even if the copy fails.
        // Both streams are closed however the copy ends.
        try (FileOutputStream fos = new FileOutputStream(targetFileAbsPath);
             InputStream is = context.getAssets().open(assetFileName)) {
            int length = -1;
            byte[] buffer = new byte[1024];
            // Only the first length bytes of the buffer are written, because a short final read
            // leaves older bytes after them.
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the asset with the default charset and joins its lines: the lines "{", "  \"k\": 1"
     * and "}" become "{  \"k\": 1}" before trimming.
     */
    public static String getJsonFromAsset(Context context, String fileName) {
        StringBuilder content = new StringBuilder("");
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing on failure makes a read error return empty text rather than a partly read
            // document.
            content.delete(0, content.length());
        }
        return content.toString().trim();
    }

    /**
     * Joins lines the same way as getJsonFromAsset but does not trim; on any exception it returns
     * whatever was read before the failure.
     */
    public static String getStringFromFile(String absFilePath) {
        File file = new File(absFilePath);
        BufferedReader bufferedReader = null;
        StringBuilder result = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static void writeFile(byte[] data, String fileName, boolean append) {
        FileOutputStream fos = null;
        File file = new File(fileName);
        try {
            // With append false the file is truncated first; flush and close run in finally
            // whenever the stream was opened.
            fos = new FileOutputStream(file, append);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void writeStringFile(String content, String fileName, boolean append, boolean newLine) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(fileName, append);
            // With newLine the separator goes before the content: appending "b" to a file holding
            // "a" gives "a\nb".
            writer.write(newLine ? "\n" + content : content);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
