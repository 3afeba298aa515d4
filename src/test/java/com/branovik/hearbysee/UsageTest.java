/*
 * Exercises the usage logger. Each record is one line in a .log file under logDir: the kind
 * number, then a timestamp, then a URL-safe, unpadded Base64 field holding the AES-encrypted
 * protobuf record. A file whose start time is more than ten minutes back is closed when the next
 * record arrives. LogLoadTask deletes files with no valid lines and uploads the rest.
 * LogRefreshTask syncs engine time and updates the stored use and remaining time.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.branovik.hearbysee.util.AESUtils;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class UsageTest extends AppTest {
    private AudioLogger logger;

    @Before
    public void setUp() {
        AppPreferences.setUserId(app, "qq-user");
        logger = AudioLogger.getInstance(app);
    }

    private File[] logs() {
        return logger.logDir.listFiles((dir, name) -> name.endsWith(".log"));
    }

    @Test
    public void recordsAreWrittenRotatedUploadedAndDeleted() throws Exception {
        logger.logMicrosoftStt("en-US", "de-DE", "guten Tag", "good day", 100, 900);
        logger.logMicrosoftText("en-US", "good night", "Guy");
        File first = logs()[0];
        // Each record is on disk as soon as it is written.
        assertEquals(2, Files.readAllLines(first.toPath()).size());
        // Ten minutes on, the next record starts a new file and the first one is finished.
        logger.logStartTime -= 11 * 60 * 1000;
        // Moving logStartTime back eleven minutes puts the open file past the ten-minute limit
        // without waiting.
        logger.logIflytekText("zh_cn", "ni hao", "xiaoyan");
        assertEquals(2, logs().length);

        List<String> lines = Files.readAllLines(first.toPath());
        assertEquals(2, lines.size());
        // Split on spaces, field 0 is the kind, field 1 the timestamp and field 3 the encrypted
        // record; the timestamp is checked against the decrypted copy.
        String[] fields = lines.get(0).split(" ");
        assertEquals(String.valueOf(ProtocolConstants.MessageKind.MessageKindType.TYPE_STT.getNumber()), fields[0]);
        ProtocolConstants.MessageKind record = ProtocolConstants.MessageKind.parseFrom(
                AESUtils.decrypt(Base64.decode(fields[3], Base64.URL_SAFE | Base64.NO_PADDING)));
        assertEquals("de-DE", record.getTargetLanguage());
        assertEquals(Long.parseLong(fields[1]), record.getTimestamp());

        // An older file with no valid lines is dropped, and the next one is uploaded.
        File unreadable = new File(logger.logDir, "1000000000000.log");
        Files.write(unreadable.toPath(), "not a record\n".getBytes());
        new LogLoadTask(logger).run();
        // The upload finishes off the test thread, so the test waits until the uploaded file has
        // been deleted.
        idleUntil(() -> !first.exists());
        assertFalse(unreadable.exists());
        assertTrue(services.requests.contains("/hearbysee/v1/uploadUsageInfo"));
        assertFalse(first.exists());
        assertEquals(1, logs().length);
    }

    @Test
    public void refusedSyncGrantsNoTime() throws Exception {
        // 96000 bytes is three seconds of 16 kHz 16-bit mono, which becomes a use time of 3 and a
        // remaining time of -3.
        logger.logMicrosoftRecognition("en-US", "en-US", 32000 * 3);
        new LogRefreshTask(logger).run();
        idleUntil(() -> services.requests.contains("/hearbysee/v1/syncEngineInfo"));
        // The sleep gives the sync response time to arrive; the idle then runs whatever it posted
        // to the main looper.
        Thread.sleep(500);
        idleUntil(() -> true);
        assertEquals(-3, AppPreferences.getRemainUseTime(app));
        assertEquals(3, AppPreferences.getUseTime(app));
    }
}
