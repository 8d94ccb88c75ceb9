/*
 * Extends log4j's FileAppender so that each event first checks whether local midnight has passed,
 * and if so renames the live log to a dated name and reopens a fresh file under the configured
 * name. activateOptions must run before any event, since it builds the date format, the name the
 * current contents will be rolled to and the first check time. rollOver then zips the renamed file
 * when asked and deletes the oldest files sharing the log's name prefix, so that at most
 * maxBackupIndex of them remain.
 */
package org.quaterix.config.CustomLogAppender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * File appender that rolls the log once a day (by its date pattern), keeps maxBackupIndex
 * rolled files and zips them when createZipArchive is set.
 */
public class CustomDailyRollingFileAppender extends FileAppender {
    /**
     * Appended to the log file name when rolling; the quoted '.' is literal, so the default gives
     * the file name, a dot and year-month-day.
     */
    private String datePattern = "'.'yyyy-MM-dd";
    /**
     * Counts every file in the log's directory whose name starts with the log name, zip archives
     * included; zero makes removeOldBackups delete every match.
     */
    private int maxBackupIndex = 10;
    private boolean createZipArchive = false;
    private SimpleDateFormat sdf;
    /**
     * Name the live file will get at the next roll, taken from the day its current contents began;
     * rollOver also compares against it to skip a roll that would not change the name.
     */
    private String rolledName;
    /**
     * Epoch millis of the next local midnight; subAppend rolls only once the clock reaches it.
     */
    private long nextCheck;

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    public void setCreateZipArchive(boolean createZipArchive) {
        this.createZipArchive = createZipArchive;
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
        // Built here, so a pattern set after activation has no effect until activateOptions runs
        // again.
        sdf = new SimpleDateFormat(datePattern);
        File file = new File(fileName);
        // Uses the existing file's last-modified time, so a log left from an earlier day is rolled
        // under that day's name at the first event after a restart; with no file, today is used.
        Date last = new Date(file.exists() ? file.lastModified() : System.currentTimeMillis());
        rolledName = fileName + sdf.format(last);
        nextCheck = nextDay(last);
    }

    /**
     * Truncates to local midnight and adds one calendar day, so 23:59 and 00:01 of the same day
     * both give the following midnight; Calendar carries over month and year ends.
     */
    private static long nextDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        long now = System.currentTimeMillis();
        if (now >= nextCheck) {
            try {
                rollOver(new Date(now));
            } catch (IOException e) {
                errorHandler.error("rollOver() failed: " + e.getMessage());
            }
        }
        super.subAppend(event);
    }

    void rollOver(Date now) throws IOException {
        // Advanced before anything can throw, so a failing roll is retried only after the next
        // midnight, not on every event.
        nextCheck = nextDay(now);
        String current = fileName + sdf.format(now);
        // Equal names mean the pattern formats now the same as the current file's day (for a
        // pattern coarser than a day), so nothing is renamed.
        if (current.equals(rolledName)) {
            return;
        }
        // The file is closed before renaming, and any earlier file with the rolled name is deleted
        // so the rename does not collide with it.
        closeFile();
        File target = new File(rolledName);
        target.delete();
        // null when the rename fails; setFile below then appends to the same file and nothing is
        // zipped.
        File rolled = new File(fileName).renameTo(target) ? target : null;
        setFile(fileName, true, bufferedIO, bufferSize);
        rolledName = current;
        if (rolled != null && createZipArchive) {
            zip(rolled);
        }
        removeOldBackups();
    }

    /**
     * Writes a single entry named after the file into file.zip and deletes the original only if no
     * exception was thrown.
     */
    private void zip(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(file.getPath() + ".zip"));
            out.putNextEntry(new ZipEntry(file.getName()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.closeEntry();
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        file.delete();
    }

    private void removeOldBackups() {
        final File log = new File(fileName);
        // getAbsoluteFile gives a bare file name a parent directory; listFiles returns null if
        // that directory cannot be listed, hence the null check below.
        File[] backups = log.getAbsoluteFile().getParentFile().listFiles(
                f -> f.getName().startsWith(log.getName()) && !f.getName().equals(log.getName()));
        if (backups == null || backups.length <= maxBackupIndex) {
            return;
        }
        // Sorted oldest first by modification time, so with 12 matches and maxBackupIndex 10 the
        // loop deletes the two oldest.
        Arrays.sort(backups, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < backups.length - maxBackupIndex; i++) {
            backups[i].delete();
        }
    }
}
