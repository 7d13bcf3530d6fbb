/*
 * Checks the main screen's combined list of conversions and recent files under Robolectric. Before
 * each test it clears the cached view-model factory, starts MainActivity, and takes the swipe
 * callback from the list's ItemTouchHelper by reflection. Tests add recent files or submit
 * conversions whose output streams block on a latch per name, then read rows back as
 * "title/detail@progress" strings, polling until they match. The latches hold a conversion
 * mid-copy so its queued and current rows can be seen. tearDown opens any left closed so workers
 * can finish.
 */
package com.brinevan.easymediaconverter.main.recents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.*;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.*;
import app.audio.core.model.EditAction;
import app.media.core.model.MediaFile;
import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.application.BaseApplication;
import com.brinevan.easymediaconverter.main.MainActivity;
import com.brinevan.easymediaconverter.player.PlayerActivity;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    private MainActivity activity;
    private BaseApplication.AppComponents app;
    private RecyclerView list;
    private ItemTouchHelper.Callback swipes;

    @Before
    public void setUp() throws Exception {
        // lifecycle 2.3's AndroidViewModelFactory keeps the first test's Application and so its AppComponents.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the static to null makes the next factory bind to this test's Application.
        factory.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = ((BaseApplication) activity.getApplication()).getAppComponents();
        list = activity.findViewById(R.id.recents_list);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback"); // the fragment's callback; its helper is the list's decoration
        callback.setAccessible(true);
        // The list's first decoration is that ItemTouchHelper.
        swipes = (ItemTouchHelper.Callback) callback.get((ItemTouchHelper) list.getItemDecorationAt(0));
    }

    @After
    public void tearDown() {
        // Opens every gate so any blocked write returns and its conversion can end.
        gates.values().forEach(CountDownLatch::countDown);
    }

    private MediaFile file(String name, int kb) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        // kb KiB of zero bytes; kb 0 gives an empty file.
        Files.write(file.toPath(), new byte[kb * 1024]);
        return MediaFile.fromUri(activity, Uri.fromFile(file));
    }

    /** Entries are keyed by wall-clock milliseconds, so additions are kept apart. */
    private void addRecent(String... names) throws Exception {
        for (String name : names) {
            // A 3 ms pause keeps each entry's millisecond key distinct.
            Thread.sleep(3);
            app.getRecentFiles().addOrTouch(file(name, 0));
        }
    }

    /** Converts name.mp3 to content://outputs/name.bin; the output's second write waits for gates.get(name). */
    private void submit(String name, int kb) throws Exception {
        Uri uri = Uri.parse("content://outputs/" + name + ".bin");
        CountDownLatch gate = new CountDownLatch(1);
        gates.put(name, gate);
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> new OutputStream() {
            // Counts bulk writes per stream. The second one waits on the gate, so a conversion
            // stops after its first chunk. Single-byte writes are neither counted nor held.
            int writes;
            @Override public void write(int b) { }
            @Override public void write(byte[] b, int off, int len) {
                // The 5 s timeout stops a gate that is never opened from hanging the worker.
                try { if (writes++ == 1) gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        });
        app.getMediaRepository().submit(EditAction.CONVERT, List.of(file(name + ".mp3", kb)), List.of(uri), name + ".bin", Map.of());
    }

    private View row(int position) {
        // Relies on rows() or swipe() having laid the list out, so a holder exists for the
        // position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Row texts: title, "/detail" when shown, "@progress" when shown. */
    private List<String> rows() {
        // Delivers posted list updates first, then measures and lays out at 480x5000 so every row
        // is bound.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView detail = row(i).findViewById(R.id.detail);
            ProgressBar progress = row(i).findViewById(R.id.progress);
            // For example, "first.bin/Converting@40" for a current conversion, or "" for the
            // footer row.
            rows.add(((TextView) row(i).findViewById(R.id.title)).getText() + (detail.isShown() ? "/" + detail.getText() : "")
                    + (progress.isShown() ? "@" + progress.getProgress() : ""));
        }
        return rows;
    }

    private void awaitRows(String... expected) throws InterruptedException {
        // rows() idles the main looper on each poll, so updates from workers arrive while waiting.
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end && !rows().equals(List.of(expected)); ) Thread.sleep(10);
        assertEquals(List.of(expected), rows());
    }

    /** A row's swipe directions, asked once a list update has come in mid-gesture. */
    private int swipeDirections(int position) {
        rows();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Refreshing after the holder is taken mimics a list update arriving during the gesture.
        new ViewModelProvider(activity.getSupportFragmentManager().findFragmentById(R.id.recents_container))
                .get(RecentsViewModel.class).refresh();
        // Swipe directions sit in bits 8 to 15 of the movement flags; 0 means the row cannot be
        // swiped.
        return swipes.getMovementFlags(list, holder) >> 8 & 0xff;
    }

    /** Swipes a row away while the current conversion's progress comes in mid-gesture. */
    private void swipe(int position) {
        rows();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A progress change on the current conversion makes the list update while the swipe is
        // under way.
        app.getMediaRepository().getConversionState().getValue().current.setProgress(0.4f);
        shadowOf(Looper.getMainLooper()).idle();
        // The row must still allow swiping both ways after that update.
        assertEquals(ItemTouchHelper.START | ItemTouchHelper.END, swipes.getMovementFlags(list, holder) >> 8 & 0xff);
        // onSwiped is called directly, as the helper would call it when the gesture ends.
        swipes.onSwiped(holder, ItemTouchHelper.START);
    }

    @Test
    public void launcherOpensPickedFileInPlayerAndListsIt() throws Exception {
        assertTrue(list.isShown());
        assertEquals(List.of(), rows());
        TextView open = activity.findViewById(R.id.open_button);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker allows choosing several files.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri uri = file("song.mp3", 0).getUri();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(uri, player.getData());
        // The picked file is listed under its header, followed by an empty footer row.
        assertEquals(List.of("Recent files", "song.mp3", ""), rows());
    }

    @Test
    public void conversionShowsQueuedThenCurrentWithProgress() throws Exception {
        submit("first", 20);
        submit("second", 16);
        // The first conversion waits on its second write and shows 40; the second is listed as
        // queued below it.
        awaitRows("Conversions", "first.bin/Converting@40", "second.bin/Queued", "");
        gates.get("first").countDown();
        // Once the first finishes, its row leaves, and the second, now blocked, shows 50.
        awaitRows("Conversions", "second.bin/Converting@50", "");
        gates.get("second").countDown();
        // With both finished and no recent files, the list is empty.
        awaitRows();
    }

    @Test
    public void eachSwipeDismissesItsItem() throws Exception {
        addRecent("song.mp3");
        submit("first", 20);
        submit("second", 1);
        awaitRows("Conversions", "first.bin/Converting@40", "second.bin/Queued", "Recent files", "song.mp3", "");
        // Position 0 is the Conversions header and position 3 the Recent files header; neither can
        // be swiped.
        assertEquals(0, swipeDirections(0));
        assertEquals(0, swipeDirections(3));
        // Dismisses the queued second conversion.
        swipe(2);
        awaitRows("Conversions", "first.bin/Converting@40", "Recent files", "song.mp3", "");
        // After the removal, the recent file has moved to position 3. Dismissing it also removes
        // its header.
        swipe(3);
        awaitRows("Conversions", "first.bin/Converting@40", "");
        // Dismisses the current conversion; the gate is then opened so its blocked write returns.
        swipe(1);
        gates.get("first").countDown();
        awaitRows();
        // The dismissed conversion is not kept among finished conversions.
        assertEquals(List.of(), app.getMediaRepository().getConversionState().getValue().conversions);
    }

    @Test
    public void clearHistoryRowForgetsSavedOutputsAndDisappears() throws Exception {
        addRecent("song.mp3");
        app.getFileStore().addFile(Uri.parse("content://outputs/old.bin"));
        // A "Forget saved outputs" row appears below the header while the store holds files.
        assertEquals(List.of("Recent files", "Forget saved outputs", "song.mp3", ""), rows());
        // Clicking that row empties the store, and the row disappears.
        row(1).performClick();
        assertFalse(app.getFileStore().hasFiles());
        assertEquals(List.of("Recent files", "song.mp3", ""), rows());
    }

    @Test
    public void recentsHeaderClearHistoryButtonRemovesEntries() throws Exception {
        addRecent("one.mp3", "two.mp3");
        // Entries are listed newest first.
        assertEquals(List.of("Recent files", "two.mp3", "one.mp3", ""), rows());
        // The header's action button clears every entry, and the section goes with them.
        View clear = row(0).findViewById(R.id.action_button);
        assertTrue(clear.isShown());
        clear.performClick();
        assertEquals(List.of(), rows());
    }

    @Test
    public void recentsAreNewestFirstBelowClearRowAndAboveFooter() throws Exception {
        app.getFileStore().addFile(Uri.parse("content://outputs/old.bin"));
        // Adding aaa again touches the existing entry rather than adding a second one.
        addRecent("aaa.mp3", "bbb.mp3", "ccc.mp3", "aaa.mp3");
        new ViewModelProvider(activity.getSupportFragmentManager().findFragmentById(R.id.recents_container))
                .get(RecentsViewModel.class).refresh();
        // The touched aaa entry moves to the top, below the clear row and above the footer.
        assertEquals(List.of("Recent files", "Forget saved outputs", "aaa.mp3", "ccc.mp3", "bbb.mp3", ""), rows());
    }
}
