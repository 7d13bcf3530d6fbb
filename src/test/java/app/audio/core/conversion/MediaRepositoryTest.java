/*
 * Exercises MediaRepository end to end under Robolectric. setUp makes disk work and main-thread
 * posts run inline, builds a repository over the application's FileStore, and turns every
 * ConversionState it publishes into a compact string in a shared list. Tests submit conversions
 * whose outputs are content uris backed by cache files. They then compare either the full sequence
 * of recorded states or only the latest one. A hook runs inside the observer so a test can submit
 * or dismiss work at an exact state.
 */
package app.audio.core.conversion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.arch.core.executor.*;
import app.audio.core.conversion.MediaRepository.ConversionState;
import app.audio.core.conversion.items.QueuedConversion;
import app.audio.core.model.EditAction;
import app.audio.core.storage.FileStore;
import app.audio.model.StreamType;
import app.media.core.model.MediaFile;
import com.brinevan.easymediaconverter.application.BaseApplication;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MediaRepositoryTest {
    /**
     * Each constant is the describe() text for a lone request with id 1 sitting in one bucket:
     * queued, processing, current, or kept as finished. Every full expected sequence begins with
     * IDLE, the value the observer receives when it is registered.
     */
    private static final String IDLE = "q[] p[] c- f[]", Q1 = "q[1] p[] c- f[]", P1 = "q[] p[1] c- f[]", C1 = "q[] p[] c1 f[]",
            F1 = "q[] p[] c- f[1]";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets the observer append states while await compares the whole list
     * from the test thread.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Tests replace the hook; it runs after the state is recorded. Any submit or dismiss it makes
     * therefore records its own states after the one that triggered it.
     */
    private volatile Consumer<ConversionState> hook = s -> { };
    private volatile ConversionState last;
    private FileStore store;
    private MediaRepository repo;

    @Before
    public void setUp() {
        // Runs disk work and main-thread posts on the calling thread and reports every thread as
        // main, so LiveData values reach the observer synchronously, with no looper to drain.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable r) { r.run(); }
            @Override public void postToMainThread(Runnable r) { r.run(); }
            @Override public boolean isMainThread() { return true; }
        });
        store = ((BaseApplication) app).getAppComponents().getFileStore();
        repo = new MediaRepository(app, store);
        // Order matters: last and the recorded string are set before the hook runs, so a hook that
        // reads last or describe(s) sees the state being delivered.
        repo.getConversionState().observeForever(s -> { last = s; states.add(describe(s)); hook.accept(s); });
    }

    @After
    public void tearDown() {
        // Restores the default executor so the inline delegate does not leak into other test
        // classes.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    /** "q[queued ids] p[processing ids] c[current id or -] f[kept conversion ids]" */
    private static String describe(ConversionState s) {
        // Ids are listed in each bucket's own order; for example, request 2 waiting while 1 runs
        // gives "q[2] p[] c1 f[]".
        List<Integer> q = new ArrayList<>(), p = new ArrayList<>(), f = new ArrayList<>();
        s.queued.forEach(c -> q.add(c.id));
        s.processing.forEach(c -> p.add(c.id));
        s.conversions.forEach(c -> f.add(c.id));
        return "q" + q + " p" + p + " c" + (s.current == null ? "-" : s.current.id) + " f" + f;
    }

    private void await(String... expected) throws InterruptedException {
        // Polls every 5 ms for up to 5 s until the recorded list matches exactly, then asserts. An
        // extra, missing or reordered state fails with the actual list shown.
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end && !states.equals(List.of(expected)); ) Thread.sleep(5);
        assertEquals(List.of(expected), states);
    }

    private void awaitLast(String expected) throws InterruptedException {
        // Checks only the newest state, for tests where the interleaving of intermediate states is
        // not fixed.
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end && !describe(last).equals(expected); ) Thread.sleep(5);
        assertEquals(expected, describe(last));
    }

    private static byte[] bytes(int n, int seed) {
        // A seeded Random gives the same bytes for the same size and seed, so tests can rebuild
        // the expected content of an output.
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private MediaFile input(String name, byte[] data) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // Null data leaves the file absent, which gives the unreadable input used by the failure
        // test.
        if (data != null) Files.write(file.toPath(), data);
        return MediaFile.fromUri(app, Uri.fromFile(file));
    }

    private File out(String name) {
        return new File(app.getCacheDir(), name);
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(out(name).toPath());
    }

    /** Outputs are content: uris over cache files; a file: uri's stream fails to close on JDK 17 under Robolectric. */
    private QueuedConversion submit(EditAction action, List<MediaFile> inputs, String... outputs) {
        List<Uri> uris = new ArrayList<>();
        for (String name : outputs) {
            // Each output name is registered with the shadow content resolver, so writing to the
            // uri fills the cache file of that name, which read() and out() then inspect.
            Uri uri = Uri.parse("content://outputs/" + name);
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try { return new FileOutputStream(out(name)); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            uris.add(uri);
        }
        // The first output name becomes the request's name, and the NOTIFICATION stream type is
        // what the ringtone test later finds as the default sound.
        return repo.submit(action, inputs, uris, outputs[0], Map.of("streamType", StreamType.NOTIFICATION));
    }

    private QueuedConversion submitOne(String name) throws IOException {
        // 20000 bytes from seed 1, which the outputs test regenerates to compare out1.bin.
        return submit(EditAction.CONVERT, List.of(input(name + ".mp3", bytes(20000, 1))), name + ".bin");
    }

    @Test
    public void requestGoesQueuedProcessingCurrentThenFinished() throws Exception {
        List<Float> progress = new CopyOnWriteArrayList<>();
        // Attaches a progress observer to the first current conversion seen; once a value has
        // arrived, the isEmpty check stops later states from attaching another.
        hook = s -> { if (s.current != null && progress.isEmpty()) s.current.getProgress().observeForever(progress::add); };
        submitOne("out1");
        // A lone request passes through each bucket in turn, publishing exactly one state per
        // step.
        await(IDLE, Q1, P1, C1, F1);
        // Progress starts at 0 and its last reported value is 1.
        assertEquals(0f, progress.get(0), 0f);
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        assertTrue(last.conversions.get(0).isFinished());
        assertFalse(last.conversions.get(0).isFailed());
    }

    @Test
    public void requestsRunOneAfterAnother() throws Exception {
        MediaFile in2 = input("in2.mp3", bytes(100, 2));
        // The second request is submitted from inside the observer the moment request 1 reaches
        // processing.
        hook = s -> { if (describe(s).equals(P1)) submit(EditAction.CONVERT, List.of(in2), "out2.bin"); };
        submitOne("out1");
        // Request 2 stays queued while 1 moves through current to finished. Only then does 2 enter
        // processing, and both end kept in submission order.
        await(IDLE, Q1, P1, "q[2] p[1] c- f[]", "q[2] p[] c1 f[]", "q[2] p[] c- f[1]", "q[] p[2] c- f[1]",
                "q[] p[] c2 f[1]", "q[] p[] c- f[1, 2]");
    }

    @Test
    public void outputsGetTheirInputsBytesAndAreRecorded() throws Exception {
        submitOne("out1");
        // Combine writes its inputs back to back: the first 9000 bytes come from ina and the
        // remainder from inb.
        submit(EditAction.COMBINE, List.of(input("ina.mp3", bytes(9000, 3)), input("inb.mp3", bytes(5000, 4))), "joined.bin");
        // In this test, split writes the full 7000 input bytes to each of its two outputs.
        submit(EditAction.SPLIT, List.of(input("inc.mp3", bytes(7000, 5))), "part1.bin", "part2.bin");
        // The three submissions overlap with running work, so only the final state, with ids 1 to
        // 3 kept, is awaited.
        awaitLast("q[] p[] c- f[1, 2, 3]");
        assertArrayEquals(bytes(20000, 1), read("out1.bin"));
        byte[] joined = read("joined.bin");
        assertArrayEquals(bytes(9000, 3), Arrays.copyOfRange(joined, 0, 9000));
        assertArrayEquals(bytes(5000, 4), Arrays.copyOfRange(joined, 9000, joined.length));
        assertArrayEquals(bytes(7000, 5), read("part1.bin"));
        assertArrayEquals(bytes(7000, 5), read("part2.bin"));
        // Finished outputs are recorded in the store, and its change flag holds TRUE.
        assertTrue(store.hasFiles());
        assertEquals(Boolean.TRUE, store.getChanges().getValue());
    }

    @Test
    public void setAsRingtoneSetsTheDefaultSoundOfItsStreamType() throws Exception {
        submit(EditAction.SET_AS_RINGTONE, List.of(input("ina.mp3", bytes(100, 6))), "tone.bin");
        awaitLast(F1);
        // The notification default now points at the output uri, matching the NOTIFICATION stream
        // type set in submit().
        assertEquals(Uri.parse("content://outputs/tone.bin"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void dismissedQueuedRequestNeverRuns() throws Exception {
        MediaFile in2 = input("in2.mp3", bytes(100, 2));
        QueuedConversion[] second = new QueuedConversion[1];
        hook = s -> {
            // Request 2 is submitted while 1 is processing, then dismissed as soon as 1 becomes
            // current, so 2 never leaves the queue.
            if (describe(s).equals(P1)) second[0] = submit(EditAction.CONVERT, List.of(in2), "out2.bin");
            if (describe(s).equals("q[2] p[] c1 f[]")) repo.dismissQueued(second[0]);
        };
        submitOne("out1");
        // After the dismissal, the state drops back to C1 and request 2 never appears in any later
        // state.
        await(IDLE, Q1, P1, "q[2] p[1] c- f[]", "q[2] p[] c1 f[]", C1, F1);
        assertFalse(out("out2.bin").exists());
    }

    @Test
    public void dismissedProcessingRequestWritesNothingAndIsNotKept() throws Exception {
        // Dismisses whatever reaches processing first, before it becomes current.
        hook = s -> { if (!s.processing.isEmpty()) repo.dismissProcessing(s.processing.get(0)); };
        submitOne("out1");
        // The sequence returns to IDLE twice and never passes through current or finished, so
        // nothing is kept.
        await(IDLE, Q1, P1, IDLE, IDLE);
        assertFalse(out("out1.bin").exists());
        assertFalse(store.hasFiles());
    }

    @Test
    public void dismissConversionRemovesFinishedOneAndStopsCurrentOne() throws Exception {
        submitOne("out1");
        awaitLast(F1);
        // Dismissing a finished conversion removes it at once, so last is IDLE without waiting.
        repo.dismissConversion(last.conversions.get(0));
        assertEquals(IDLE, describe(last));
        // Dismisses the next request as soon as it becomes current. Ids keep counting, so it is 2,
        // not a reused 1.
        hook = s -> { if (s.current != null) repo.dismissConversion(s.current); };
        submitOne("out2");
        // The list still holds the first request's states, since states is never cleared between
        // phases.
        await(IDLE, Q1, P1, C1, F1, IDLE, "q[2] p[] c- f[]", "q[] p[2] c- f[]", "q[] p[] c2 f[]", IDLE);
        // Fewer than the 20000 input bytes reached out2.bin; File.length also reports 0 if the
        // file was never created.
        assertTrue(out("out2.bin").length() < 20000);
    }

    @Test
    public void unreadableInputEndsFailedWithoutOutput() throws Exception {
        submit(EditAction.CONVERT, List.of(input("missing.mp3", null)), "out1.bin");
        // An input that cannot be read goes from processing straight to finished without ever
        // being current.
        await(IDLE, Q1, P1, F1);
        // It is kept as finished and marked failed, with no output recorded or written.
        assertTrue(last.conversions.get(0).isFinished() && last.conversions.get(0).isFailed());
        assertFalse(store.hasFiles());
        assertFalse(out("out1.bin").exists());
    }
}
