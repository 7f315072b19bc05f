/*
 * Drives the file-watching helpers against a JUnit temporary directory. FileChanged polls a single
 * file, Sync copies changed files to a second directory, and DirWatch reacts to created files.
 * FileCache compares modification times with a cache file between runs, and Flock holds an
 * exclusive file lock. Callbacks push into blocking queues that the tests poll with timeouts, so a
 * missing event fails after the wait instead of hanging. The change helper moves a file's
 * modification time 5 s forward after writing, so each edit shows a new time even on file systems
 * with coarse timestamps.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.BufferedReader;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchTest {

    @TempDir
    Path dir;

    private static void change(Path file, String content) throws Exception {
        FileTime before = Files.getLastModifiedTime(file);
        Files.writeString(file, content);
        // Adding 5000 ms to the previous time also fixes the time difference the watchers report.
        Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 5000));
    }

    @Test
    void changedFileIsReportedOnlyWhenItsContentChanges() throws Exception {
        Path file = Files.writeString(dir.resolve("peer.properties"), "a=1");
        BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        FileChanged.monitor(file.toString(), 0, 100, (name, timeDiff, hash) -> events.add(name + " " + timeDiff + " " + hash));

        // Only the timestamp moves here; content and hash stay the same, so no event may arrive.
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000));
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
        change(file, "a=2");
        String event = events.poll(10, TimeUnit.SECONDS);
        // 5000 is the gap between the touched timestamp and the new one; measured from the
        // original write it would be 10000.
        assertEquals(file + " 5000 " + FileHash.SHA512.checksum(file.toFile()), event);
    }

    @Test
    void changedFileIsSyncedToTheOtherDirectory() throws Exception {
        Path copies = Files.createDirectories(dir.resolve("copies"));
        Path watched = Files.createDirectories(dir.resolve("watched"));
        Path file = Files.writeString(watched.resolve("alias.properties"), "x=1");
        Files.writeString(watched.resolve("notes.txt"), "ignored");
        BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

        // The first directory receives the copies and the second is watched. Only names ending in
        // .properties are synced, so notes.txt is never copied.
        new Sync().setDelay(0).setInterval(100).twoDirectories(copies.toString(), watched.toString(), ".properties",
                (name, timeDiff, hash) -> events.add(name));
        change(file, "x=2");

        assertEquals(file.toString(), events.poll(10, TimeUnit.SECONDS));
        assertEquals("x=2", Files.readString(copies.resolve("alias.properties")));
        assertFalse(Files.exists(copies.resolve("notes.txt")));
    }

    @Test
    void directoryWatchReportsTheNamedFileAndExtension() throws Exception {
        BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        // Only creations are watched; the HIGH sensitivity modifier asks the JDK's polling watch
        // service to check more often.
        WatchEvent.Kind<StandardWatchEventKinds>[] kinds = new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE};
        DirWatch dirWatch = new DirWatch(new WatchOptions().setDirectoryname(dir.toString()).setKind(kinds)
                .setModifier(SensitivityWatchEventModifier.HIGH).setFilename("trigger").setFileextension(".done"));
        // wait blocks, so it runs on a daemon thread that cannot keep the JVM alive; the
        // half-second sleep gives it time to register before files appear.
        Thread thread = new Thread(() -> dirWatch.wait((name, kind) -> events.add(name + " " + kind.name())));
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(500);

        // ignored.txt matches neither the file name nor the extension, so only the next two files
        // give events, in creation order.
        Files.writeString(dir.resolve("ignored.txt"), "");
        Files.writeString(dir.resolve("trigger"), "");
        Files.writeString(dir.resolve("image.done"), "");

        assertEquals("trigger ENTRY_CREATE", events.poll(15, TimeUnit.SECONDS));
        assertEquals("image.done ENTRY_CREATE", events.poll(15, TimeUnit.SECONDS));
        thread.interrupt();
    }

    @Test
    void fileCacheReportsWhatChangedSinceTheLastRun() throws Exception {
        Path config = Files.writeString(dir.resolve("config.json"), "{}");
        Files.writeString(dir.resolve("readme.txt"), "");
        String cacheFile = dir.resolve(".cache").toString();

        // The first run only records a baseline and the second finds nothing new, so neither
        // reports a change.
        assertFalse(new FileCache(dir, ".json").setCacheFilename(cacheFile).detectChanges().isChanged());
        assertFalse(new FileCache(dir, ".json").setCacheFilename(cacheFile).detectChanges().isChanged());

        change(config, "{\"v\":2}");
        // readme.txt gets an old timestamp but is not a .json file, so it must not appear in the
        // result.
        Files.setLastModifiedTime(dir.resolve("readme.txt"), FileTime.fromMillis(0));
        FileCache fileCache = new FileCache().setDirectory(dir).setFileExtension(".json").setCacheFilename(cacheFile).detectChanges();
        assertTrue(fileCache.isChanged());
        // whatChanged maps the file name, relative to the directory, to its new modification time.
        assertEquals(Map.of("config.json", Files.getLastModifiedTime(config).toMillis()), fileCache.whatChanged());
        // detectChanges also stores the new state, so an immediate rerun is quiet.
        assertFalse(new FileCache(dir, ".json").setCacheFilename(cacheFile).detectChanges().isChanged());
        // A regular file given in place of a directory is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> new FileCache(config, ".json").setCacheFilename(cacheFile).detectChanges());
    }

    @Test
    void fileCacheReportsAddedAndNestedFiles() throws Exception {
        Path nested = Files.createDirectories(dir.resolve("a")).resolve("config.json");
        Files.writeString(nested, "{}");
        Files.writeString(Files.createDirectories(dir.resolve("b")).resolve("config.json"), "{}");
        String cacheFile = dir.resolve(".cache").toString();
        // With no extension set, every file counts, including files in subdirectories.
        assertFalse(new FileCache().setDirectory(dir).setCacheFilename(cacheFile).detectChanges().isChanged());

        change(nested, "{\"v\":2}");
        Path added = Files.writeString(dir.resolve("added.txt"), "");
        // Keys are paths relative to the watched directory; the added file counts as a change, and
        // the untouched b/config.json does not.
        assertEquals(Map.of("a/config.json", Files.getLastModifiedTime(nested).toMillis(),
                        "added.txt", Files.getLastModifiedTime(added).toMillis()),
                new FileCache().setDirectory(dir).setCacheFilename(cacheFile).detectChanges().whatChanged());
        assertFalse(new FileCache().setDirectory(dir).setCacheFilename(cacheFile).detectChanges().isChanged());
    }

    @Test
    void fileLockIsHeldUntilReleased() throws Exception {
        String lockFile = dir.resolve("app.lock").toString();
        Flock flock = Flock.getInstance();
        flock.lock(lockFile);
        assertTrue(Files.exists(flock.getFilenamePath()));
        // Within the same JVM, a second lock on a held region throws OverlappingFileLockException
        // instead of blocking, which proves the lock is held.
        try (FileChannel channel = FileChannel.open(Path.of(lockFile), StandardOpenOption.WRITE)) {
            assertThrows(OverlappingFileLockException.class, channel::tryLock);
        }
        flock.release();
        // release also deletes the lock file.
        assertFalse(new File(lockFile).exists());
    }

    @Test
    void fileLockHeldByAnotherProcessIsWaitedFor() throws Exception {
        String lockFile = dir.resolve("app.lock").toString();
        // Starts a second JVM with the same java binary and class path, so the lock is held by
        // another process rather than this one.
        Process holder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), lockFile).start();
        // Waiting for "locked" makes sure the child holds the lock before the second attempt
        // starts.
        assertEquals("locked", new BufferedReader(holder.inputReader()).readLine());

        Thread second = new Thread(() -> Flock.getInstance().lock(lockFile));
        second.start();
        second.join(1000);
        // Still running after a second, so lock blocks while another process holds the lock.
        assertTrue(second.isAlive());
        // Killing the child makes the OS drop its lock, so the waiting thread must acquire it and
        // finish within five seconds.
        holder.destroyForcibly().waitFor();
        second.join(5000);
        assertFalse(second.isAlive());
        Flock.getInstance().release();
    }

    // Holds the lock in a second process until it is ended
    static class LockHolder {
        /**
         * Prints "locked" only after the lock is taken, then sleeps so the lock stays held until
         * the parent kills the process or 60 s pass.
         */
        public static void main(String[] args) throws Exception {
            Flock.getInstance().lock(args[0]);
            System.out.println("locked");
            Thread.sleep(60_000);
        }
    }

    @Test
    void directoryWatchGoesOnAfterAnOverflow() throws Exception {
        // The queue is unbounded because the burst below may bring far more than ten events, and
        // add on a full ArrayBlockingQueue throws.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CountDownLatch release = new CountDownLatch(1);
        WatchEvent.Kind<StandardWatchEventKinds>[] kinds = new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE};
        DirWatch dirWatch = new DirWatch(new WatchOptions().setDirectoryname(dir.toString()).setKind(kinds)
                .setModifier(SensitivityWatchEventModifier.HIGH).setFilename("trigger").setFileextension(".done"));
        // After each event the callback blocks on the latch, so the watching thread is held up
        // while new files keep arriving.
        Thread thread = new Thread(() -> dirWatch.wait((name, kind) -> {
            events.add(name);
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(500);

        Files.writeString(dir.resolve("first.done"), "");
        assertEquals("first.done", events.poll(15, TimeUnit.SECONDS));
        // 600 creations while the callback is blocked are meant to overflow the watch service's
        // event queue.
        for (int i = 0; i < 600; i++) {
            Files.writeString(dir.resolve(i + ".done"), "");
        }
        // Releasing the latch lets the backlog drain; the sleep and clear drop those events so
        // that only the trigger is checked.
        release.countDown();
        Thread.sleep(1000);
        events.clear();
        Files.writeString(dir.resolve("trigger"), "");
        // The trigger must still be seen, so an overflow does not end the watch loop.
        assertEquals("trigger", events.poll(15, TimeUnit.SECONDS));
        thread.interrupt();
    }
}
