/*
 * Gives a log file yesterday's timestamp and adds two older zip backups. Configures the appender
 * for a daily '.'yyyy-MM-dd pattern with zipping and two kept backups, then appends one event. The
 * checks expect that the live file holds only the new line, that yesterday's content sits in a zip
 * named with yesterday's date, that the unzipped rolled file is gone, and that only the newer old
 * backup survives.
 */
package org.quaterix.config.CustomLogAppender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipFile;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** The service's log file: rolled once a day by the date pattern, zipped with createZipArchive, maxBackupIndex kept. */
public class CustomDailyRollingFileAppenderTest {

    @Test
    void yesterdaysLogIsRolledZippedAndOldBackupsBeyondTheIndexAreRemoved() throws Exception {
        Path dir = Files.createTempDirectory("logs");
        File log = dir.resolve("quateRix.log").toFile();
        Files.write(log.toPath(), "yesterday\n".getBytes());
        long dayMs = 24 * 3600 * 1000L;
        Date yesterday = new Date(System.currentTimeMillis() - dayMs);
        // The rolled name is expected to carry this date, so the file must look as though it was
        // last written yesterday.
        log.setLastModified(yesterday.getTime());
        // i=1 gives 2020-01-01 dated 9 days before yesterday and i=2 gives 2020-01-02 dated 8 days
        // before. With maxBackupIndex 2 and one new zip, only 2020-01-01 should be removed.
        for (int i = 1; i <= 2; i++) {
            File old = dir.resolve("quateRix.log.2020-01-0" + i + ".zip").toFile();
            Files.write(old.toPath(), new byte[] {1});
            old.setLastModified(yesterday.getTime() - (10 - i) * dayMs);
        }

        CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
        fa.setFile(log.getPath());
        fa.setLayout(new PatternLayout("%m%n"));
        fa.setDatePattern("'.'yyyy-MM-dd");
        fa.setMaxBackupIndex(2);
        fa.setCreateZipArchive(true);
        fa.setAppend(true);
        // Called after every setter, so the appender opens the file with the full configuration.
        fa.activateOptions();
        fa.doAppend(new LoggingEvent("test", Logger.getLogger("test"), Level.ERROR, "today", null));
        fa.close();

        String rolled = "quateRix.log" + new SimpleDateFormat("'.'yyyy-MM-dd").format(yesterday);
        assertEquals("today\n", new String(Files.readAllBytes(log.toPath())));
        assertFalse(new File(dir.toFile(), rolled).exists(), "the rolled file is zipped, not kept");
        try (ZipFile zip = new ZipFile(new File(dir.toFile(), rolled + ".zip"))) {
            assertTrue(zip.getEntry(rolled) != null);
        }
        String[] names = dir.toFile().list();
        Arrays.sort(names);
        // list() has no fixed order, so the names are sorted before the exact comparison.
        assertEquals(Arrays.asList("quateRix.log", "quateRix.log.2020-01-02.zip", rolled + ".zip"), Arrays.asList(names));
    }
}
