package com.branovik.hearbysee;

import com.google.gson.JsonArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * Submits records from at most one finished .log file per run.
 */
class LogLoadTask extends TimerTask {

    final AudioLogger logWriter;

    LogLoadTask(AudioLogger logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void run() {

        //check
        if (logWriter.uploadInProgress) {
            // Does nothing while a submission started by this task is still flagged in progress.
            return;
        }

        if (!logWriter.logDir.exists()) {
            return;
        }

        List<File> fileList = new ArrayList<>(
                Arrays.asList(logWriter.logDir.listFiles((dir, name) -> name.endsWith(".log"))));

        // Plain string order, so oldest first holds only while names sort by age, such as start
        // times of equal length.
        Collections.sort(fileList, (o1, o2) -> o1.getName().compareTo(o2.getName()));//old -> new

        // delete old files
        while (fileList.size() > 50) {
            // Keeps the newest 50. With 53 files, the 3 oldest are deleted.
            File file = fileList.remove(0);
            AudioLogger.logMessage("Drop " + file.getName());
            file.delete();
        }

        for (File file : fileList) {

            // Skips the file still being written, named after logStartTime.
            if (file.getName().equals(logWriter.logStartTime + ".log")) continue;//current

            if (file.length() == 0) {
                AudioLogger.logMessage("Drop empty " + file.getName());
                file.delete();
                continue;
            }

            // Set before parsing, even if nothing ends up submitted.
            logWriter.uploadFile = file;

            //read records
            JsonArray records = new JsonArray();
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        // Lines are "<type> <timestamp> <engine> <payload>", as writeRecord writes
                        // them. Text containing spaces gives more than 4 fields and the line is
                        // skipped.
                        String[] fields = line.split(" ");
                        // For example, "5 12345 3 abc" becomes createRecord(5, 3, 12345L, "abc").
                        if (fields.length == 4) {
                            records.add(logWriter.validator.createRecord(
                                    Integer.parseInt(fields[0]),
                                    Integer.parseInt(fields[2]),
                                    Long.parseLong(fields[1]),
                                    fields[3]));
                        }
                    } catch (Exception e) {
                        // A bad line is logged and skipped, and the rest of the file is still
                        // read.
                        AudioLogger.logException(e);
                    }
                }
                reader.close();

                AudioLogger.logMessage("records.size = " + records.size() + "");

                if (records.size() > 0) {
                    logWriter.uploadInProgress = true;
                    logWriter.validator.submitRecords(records);
                } else {
                    // A file with no valid lines is dropped, and the next one is tried.
                    AudioLogger.logMessage("Drop " + file.getName());
                    file.delete();
                    continue;
                }

            } catch (Exception e) {
                AudioLogger.logException(e);
            }

            // Stops after the first file submitted, or one that could not be read.
            break;
        }
    }
}
