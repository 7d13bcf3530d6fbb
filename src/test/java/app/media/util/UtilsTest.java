/*
 * Tests the helpers in app.media.util under Robolectric, each test standing alone. Intent builders
 * are checked against activities registered with the shadow package manager through addHandler,
 * and dialogs and toasts run on a real activity built by activity(). Other tests cover text-file
 * reading, temp files and directory clearing, a bounded executor, and file-name, time and
 * audio-format helpers, all through direct calls and assertions.
 */
package app.media.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private static final String URL = "https://example.com";

    private void addHandler(Intent intent, String pkg) {
        // Registers a fake activity named M in pkg, so resolving an intent equal to this one lists
        // that package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = "M";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Activity activity() {
        // The activity is taken through setup so that toasts and dialogs have a resumed window to
        // attach to.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void mailChooserWithoutMailAppReturnsIntent() {
        Intent send = new Intent(Intent.ACTION_SEND);
        // With no app answering mailto, the same intent is returned rather than a chooser.
        assertSame(send, IntentHelper.createMailChooser(app, send, "t"));
    }

    @Test
    public void mailChooserTargetsEachMailApp() {
        // Handlers are registered for a mailto SENDTO intent, which is the query that decides
        // which mail apps are targeted.
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        addHandler(mailto, "com.one");
        addHandler(mailto, "com.two");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "s");
        Intent chooser = IntentHelper.createMailChooser(app, send, "t");
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With two mail apps, the first becomes the lone initial intent and the last becomes the
        // chooser's main intent, each pointed at its own package.
        assertEquals(1, initial.length);
        Intent first = (Intent) initial[0];
        Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.one", first.getComponent().getPackageName());
        assertEquals("com.two", main.getComponent().getPackageName());
        // Extras from the send intent are carried into each targeted copy.
        assertEquals("s", first.getStringExtra(Intent.EXTRA_SUBJECT));
        // The caller's intent is left without a component, so the targets are copies.
        assertNull(send.getComponent());
    }

    @Test
    public void openBrowserWithoutBrowserShowsToast() {
        // Makes starting an activity with no resolver fail, which drives the helper to show the
        // toast.
        shadowOf(app).checkActivities(true);
        IntentHelper.openBrowser(activity(), URL, "no browser");
        assertEquals("no browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openBrowserStartsViewIntent() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        addHandler(view, "com.browser");
        Activity activity = activity();
        IntentHelper.openBrowser(activity, URL, "no browser");
        // filterEquals compares action, data, type, class and categories and ignores extras.
        assertTrue(view.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void readFileEndsEveryLineAndReturnsErrorText() throws Exception {
        File file = new File(app.getCacheDir(), "t.txt");
        // CRLF separators and no final newline; readFile returns every line ended by a single LF.
        Files.write(file.toPath(), "a\r\nb".getBytes());
        assertEquals("a\nb\n", TextFiles.readFile(file));
        // A missing file yields the exception's text rather than a thrown error.
        assertTrue(TextFiles.readFile(new File("/none")).startsWith("java.io.FileNotFoundException"));
    }

    @Test
    public void dialogMessageGetsCondensedBeforeCallerListener() {
        Typeface[] seen = new Typeface[1];
        TypefaceDialogs.createDialog(new AlertDialog.Builder(activity()).setMessage("m"), di -> seen[0] =
                ((AlertDialog) di).<TextView>findViewById(android.R.id.message).getTypeface()).show();
        // Runs the dialog's posted show callbacks so the listener has fired before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The message already had the condensed typeface when the caller's listener read it.
        assertSame(Typefaces.getCondensed(), seen[0]);
        assertEquals(Typeface.NORMAL, Typefaces.getCondensedMedium().getStyle());
    }

    @Test
    public void tempFileAndDeleteContents() throws Exception {
        File dir = new File(app.getCacheDir(), "work");
        assertTrue(dir.mkdirs());
        // The temp name keeps the part before the extension as a prefix and the extension as a
        // suffix, with generated text in between.
        File temp = FileUtils.createTempFile("report.txt", dir);
        assertEquals(dir, temp.getParentFile());
        assertTrue(temp.getName().matches("report.*\\.txt"));
        assertTrue(FileUtils.createTempFile("a.mp3", dir).getName().matches("a.*\\.mp3"));
        File sub = new File(dir, "sub/deep");
        assertTrue(sub.mkdirs() && new File(sub, "x").createNewFile());
        // Nested directories and files are removed, but the directory itself stays.
        FileUtils.deleteContents(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void boundedExecutorRejectsWhenFullAndRunsInOrder() throws Exception {
        // One worker with room for a single waiting task: the first task blocks on the latch, the
        // second waits, and the third is rejected.
        ExecutorService executor = BackgroundExecutors.createExecutor(1);
        CountDownLatch release = new CountDownLatch(1);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        executor.submit(() -> {
            release.await();
            return order.add(1);
        });
        executor.execute(() -> order.add(2));
        assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
        release.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // Tasks run in submission order once the latch is released.
        assertEquals(List.of(1, 2), order);
    }

    @Test
    public void fileNames() {
        assertEquals("song_1.mp3", FileNames.addSuffixBeforeExtension("song.mp3", "_1"));
        assertEquals("README_1", FileNames.addSuffixBeforeExtension("README", "_1"));
        String suffix = "0123456789";
        // A 250-character base is cut to 230, so base plus the 10-character suffix is 240 before
        // ".mp3".
        assertEquals("a".repeat(230) + suffix + ".mp3", FileNames.buildFileName("a".repeat(250), suffix, "mp3"));
        // An empty extension adds no dot.
        assertEquals("a_b", FileNames.buildFileName("a", "_b", ""));
        assertEquals("a.mp3", FileNames.replaceExtension("a.wav", "mp3"));
        assertEquals("a.mp3", FileNames.replaceExtension("a", "mp3"));
    }

    @Test
    public void timeFormatter() {
        StringBuilder sb = new StringBuilder();
        // 65999 ms is 65.999 s and shows as 01:05, so seconds are truncated, not rounded.
        assertEquals("01:05", TimeFormatter.formatElapsedTime(sb, 65999));
        // 65432 ms shows as 01:05.4, with tenths truncated the same way.
        assertEquals("01:05.4", TimeFormatter.formatElapsedTimeTenths(sb, 65432));
        // A short mm:ss time is padded to hh:mm:ss; a time that already has hours is left
        // unchanged.
        assertEquals("00:04:02", TimeFormatter.padShortTime("04:02"));
        assertEquals("1:06:02", TimeFormatter.padShortTime("1:06:02"));
    }

    @Test
    public void audioFormats() {
        assertTrue(AudioFormats.isSupportedAudio("3gp"));
        assertFalse(AudioFormats.isSupportedAudio("ogg"));
        // The check is case-sensitive: "MP3" is rejected.
        assertFalse(AudioFormats.isSupportedAudio("MP3"));
        assertTrue(AudioFormats.isM4aFamily("aac"));
        assertFalse(AudioFormats.isM4aFamily("mp3"));
    }
}
