/*
 * Drives PlayerActivity on one file per test. open writes a dummy file, registers a 60000 ms
 * duration (and a video size for .mp4) plus MediaPlayer info, and starts the activity on it. Tests
 * choose an action, set its controls, save through the create-document picker, and inspect the
 * QueuedConversion the repository publishes. setUp collects every request seen in a queued state,
 * so request() can check the newest by count. Main-thread work stays inline, but worker posts go
 * through the main looper, so idle() is what delivers them.
 */
package com.brinevan.easymediaconverter.player;

import static android.content.Intent.*;
import static android.media.MediaMetadataRetriever.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static app.audio.core.model.EditAction.*;
import static com.brinevan.easymediaconverter.R.id.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.arch.core.executor.*;

import app.audio.core.conversion.MediaRepository.ConversionState;
import app.audio.core.conversion.items.QueuedConversion;
import app.audio.core.model.EditAction;
import app.audio.model.*;
import app.audio.model.BitrateTables.*;
import app.media.core.model.MediaFile;

import com.appyvet.materialrangebar.RangeBar;
import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.application.BaseApplication;
import com.google.android.material.chip.Chip;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final List<QueuedConversion> queued = Collections.synchronizedList(new ArrayList<>());
    private ConversionState last;
    private Context ctx;
    private PlayerActivity a;
    private Uri src;
    private Intent picked;

    @Before
    public void setUp() {
        // Main-thread posts run at once; the workers' posts go to the main looper.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable r) { r.run(); }
            @Override public void postToMainThread(Runnable r) {
                if (isMainThread()) r.run(); else new Handler(Looper.getMainLooper()).post(r);
            }
            @Override public boolean isMainThread() { return Looper.getMainLooper().isCurrentThread(); }
        });
        // Flushes anything already posted to the main looper before the observer is attached.
        idle();
        ctx = RuntimeEnvironment.getApplication();
        ((BaseApplication) ctx).getAppComponents().getMediaRepository().getConversionState().observeForever(s -> {
            last = s;
            // A request appears in several states but is added once, in order of first appearance.
            if (s != null) for (QueuedConversion q : s.queued) if (!queued.contains(q)) queued.add(q);
        });
    }

    @After
    public void tearDown() { ArchTaskExecutor.getInstance().setDelegate(null); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private Uri write(String name, byte[] data) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return Uri.fromFile(f);
    }

    private void open(String name) throws IOException {
        src = write(name, new byte[2000]);
        DataSource ds = DataSource.toDataSource(ctx, src);
        // The 60000 ms duration sets the scale for later positions: for example, ticks 25 and 75
        // of 100 become 15000 and 45000 ms.
        addMetadata(ds, METADATA_KEY_DURATION, "60000");
        if (name.endsWith(".mp4")) {
            addMetadata(ds, METADATA_KEY_VIDEO_WIDTH, "1280");
            addMetadata(ds, METADATA_KEY_VIDEO_HEIGHT, "720");
        }
        // A 60000 ms duration with no preparation delay, so the shadow player accepts the file.
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(60000, 0));
        a = Robolectric.buildActivity(PlayerActivity.class, new Intent(ctx, PlayerActivity.class).setData(src))
                .setup().get();
        idle();
    }

    private <T extends View> T v(int id) { return a.findViewById(id); }

    private void click(int id) { v(id).performClick(); idle(); }

    /**
     * Sets both pins by tick index, as a caller would, rather than by touch.
     */
    private void pins(int left, int right) { ((RangeBar) v(range_seekbar)).setRangePinsByIndices(left, right); idle(); }

    // Drags with a finger across the range bar, from one tick to another.
    private void drag(int from, int to) {
        RangeBar bar = v(range_seekbar);
        // The track is taken as the bar's width minus a 10 dp inset at each end, so tick t lies at
        // x = pin + track * t / tickEnd.
        float pin = 10 * ctx.getResources().getDisplayMetrics().density, track = bar.getWidth() - 2 * pin;
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
            // Down at the start tick, then move and up at the end tick, all at mid-height.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], pin + track * e[1] / bar.getTickEnd(), bar.getHeight() / 2f, 0));
        }
        idle();
    }

    private void seek(int id, int progress) { ((SeekBar) v(id)).setProgress(progress); idle(); }

    private boolean canSave() { return v(save_button).isEnabled(); }

    private Intent picker(String action, String type, String title) {
        // The started intent is kept in picked so tests can read its suggested title afterwards.
        Intent i = picked = shadowOf(a).getNextStartedActivityForResult().intent;
        // Action and type are compared as one string so a mismatch shows both.
        assertEquals(action + " " + type, i.getAction() + " " + i.getType());
        if (title != null) assertEquals(title, i.getStringExtra(EXTRA_TITLE));
        return i;
    }

    // The picker is a chooser wrapping an open-document intent of this type.
    private Intent chooser(String type) {
        Intent c = picker(ACTION_CHOOSER, null, null);
        // The open-document intent travels inside the chooser as EXTRA_INTENT.
        Intent inner = c.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_OPEN_DOCUMENT, inner.getAction());
        assertEquals(type, inner.getType());
        return c;
    }

    private void answer(Intent picker, Intent result) { shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result); idle(); }

    private Uri out(String name) { return Uri.fromFile(new File(ctx.getCacheDir(), name)); }

    private QueuedConversion request(int count, EditAction action, Uri... outputs) {
        // count is the number of distinct requests seen so far; the newest must have this action
        // and these outputs, with the opened file as its first input.
        assertEquals(count, queued.size());
        QueuedConversion q = queued.get(count - 1);
        assertEquals(action, q.action);
        assertEquals(Arrays.asList(outputs), q.outputs);
        assertEquals(src, q.inputs.get(0).getUri());
        return q;
    }

    // Saves through the create-document picker and returns the one request it queued.
    private QueuedConversion saveAs(EditAction action, String type, String title) {
        // Counting from the current size lets saveAs be used again after earlier saves in the same
        // test.
        int before = queued.size();
        assertTrue(canSave());
        click(save_button);
        Uri out = out("out.x");
        answer(picker(ACTION_CREATE_DOCUMENT, type, title), new Intent().setData(out));
        QueuedConversion q = request(before + 1, action, out);
        // Combine carries the opened file plus the added one; every other action carries only the
        // opened file.
        assertEquals(action == COMBINE ? 2 : 1, q.inputs.size());
        if (title != null) assertEquals(title, q.outputName);
        return q;
    }

    // Waits for earlier conversions, so a worker post can't swallow the next queued state.
    private void drain() throws InterruptedException {
        // Waits up to 500 times 10 ms, idling each time so worker posts arrive, until nothing is
        // current, processing or queued.
        for (int i = 0; i < 500 && (last.current != null || !last.processing.isEmpty() || !last.queued.isEmpty()); i++) {
            Thread.sleep(10); idle();
        }
    }

    @Test
    public void convertSubmitsChosenFormatAndBitrate() throws Exception {
        open("song.wav");
        click(convert_button);
        click(chip_button_vbr);
        assertEquals(VISIBLE, v(bitrate_quality_explainer).getVisibility());
        click(chip_button_default_bitrate);
        assertEquals(GONE, v(bitrate_quality_explainer).getVisibility());
        click(chip_button_m4a);
        click(chip_button_cbr);
        assertEquals(GONE, v(bitrate_quality_explainer).getVisibility());
        // With M4A in CBR mode, bar position 6 is submitted as 192.
        seek(bitrate_seekbar, 6);
        QueuedConversion q = saveAs(CONVERT, "audio/mp4", null);
        // The picker suggests a timestamped name, while the request is named after the source
        // file.
        assertTrue(picked.getStringExtra(EXTRA_TITLE).matches("Audio_\\d{8}_\\d{6}\\.m4a"));
        assertEquals("song (converted).m4a", q.outputName);
        assertEquals(AudioFormat.M4A, q.params.get("format"));
        BitrateSetting bitrate = (BitrateSetting) q.params.get("bitrate");
        assertEquals(BitrateMode.CBR, bitrate.mode);
        assertEquals(192, bitrate.value);
    }

    @Test
    public void convertToVideoCarriesDefaultThenPickedCover() throws Exception {
        open("song.wav");
        click(convert_to_video_button);
        Button extra = v(extra_button);
        assertEquals(VISIBLE, extra.getVisibility());
        assertEquals(ctx.getString(R.string.change_cover), extra.getText().toString());
        QueuedConversion q = saveAs(CONVERT_TO_VIDEO, "video/mp4", "song (video).mp4");
        // Without a chosen cover, the key is present with a null value.
        assertTrue(q.params.containsKey("coverUri"));
        assertNull(q.params.get("coverUri"));
        assertNull(q.params.get("coverName"));
        // Lets the first conversion finish so its states cannot hide the next request's queued
        // state.
        drain();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small, valid 4x4 PNG is used as the cover image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri cover = write("cover.png", png.toByteArray());
        click(extra_button);
        answer(chooser("image/*"), new Intent().setData(cover));
        q = saveAs(CONVERT_TO_VIDEO, "video/mp4", "song (video).mp4");
        assertEquals(cover, q.params.get("coverUri"));
        assertEquals("cover.png", q.params.get("coverName"));
    }

    @Test
    public void trimSubmitsPinRange() throws Exception {
        open("song.wav");
        click(trim_button);
        pins(25, 75);
        QueuedConversion q = saveAs(TRIM, "audio/wav", "song (trimmed).wav");
        // Pins 25 and 75 of a 60000 ms file give 15000 and 45000 ms.
        assertEquals(15000L, q.params.get("trimStartMs"));
        assertEquals(45000L, q.params.get("trimEndMs"));
    }

    @Test
    public void cutSubmitsPinRangeAndDuration() throws Exception {
        open("song.wav");
        click(cut_button);
        // Cut cannot be saved until the range is moved.
        assertFalse(canSave());
        // Dragging from tick 50 to 75 leaves the range at 50 to 75, which is 30000 to 45000 ms.
        drag(50, 75);
        QueuedConversion q = saveAs(CUT, "audio/wav", "song (cut).wav");
        assertEquals(30000L, q.params.get("startTime"));
        assertEquals(45000L, q.params.get("endTime"));
        assertEquals(60000L, q.params.get("duration"));
    }

    @Test
    public void splitAsksForTwoOutputs() throws Exception {
        open("song.wav");
        click(split_button);
        // Position 25 becomes 15000 ms of the 60000 ms file.
        seek(seekbar, 25);
        assertTrue(canSave());
        click(save_button);
        Uri out1 = out("out1.wav"), out2 = out("out2.wav");
        answer(picker(ACTION_CREATE_DOCUMENT, "audio/wav", "song (1).wav"), new Intent().setData(out1));
        // Nothing is queued until the second output has also been chosen.
        assertTrue(queued.isEmpty());
        answer(picker(ACTION_CREATE_DOCUMENT, "audio/wav", "song (2).wav"), new Intent().setData(out2));
        QueuedConversion q = request(1, SPLIT, out1, out2);
        assertEquals("song (1).wav", q.outputName);
        assertEquals("song (2).wav", q.params.get("secondOutputName"));
        assertEquals(15000L, q.params.get("position"));
    }

    @Test
    public void adjustSpeedSubmitsSeekBarSpeed() throws Exception {
        open("song.wav");
        click(adjust_speed_button);
        assertFalse(canSave());
        // Position 750 is submitted as a speed of about 1.414, the square root of 2.
        seek(seekbar, 750);
        QueuedConversion q = saveAs(ADJUST_SPEED, "audio/wav", "song (speed changed).wav");
        assertEquals(Math.sqrt(2), (Float) q.params.get("speed"), 1e-3);
    }

    @Test
    public void adjustVolumeSubmitsSeekBarLevel() throws Exception {
        open("song.wav");
        click(adjust_volume_button);
        assertFalse(canSave());
        // Position 150 is submitted as a level of 1.5.
        seek(seekbar, 150);
        QueuedConversion q = saveAs(ADJUST_VOLUME, "audio/wav", "song (volume changed).wav");
        assertEquals(1.5f, (Float) q.params.get("level"), 1e-6);
    }

    @Test
    public void addSilenceSubmitsDefaults() throws Exception {
        open("song.wav");
        click(add_silence_button);
        QueuedConversion q = saveAs(ADD_SILENCE, "audio/wav", "song (silence added).wav");
        // The defaults insert at 0 a silence as long as the whole file.
        assertEquals(0L, q.params.get("insertionPoint"));
        assertEquals(60000L, q.params.get("silenceDuration"));
    }

    @Test
    public void normalizeSubmitsWithoutParams() throws Exception {
        open("song.wav");
        click(normalize_button);
        assertTrue(saveAs(NORMALIZE, "audio/wav", "song (normalized).wav").params.isEmpty());
    }

    @Test
    public void combineSubmitsAddedFilesInOrder() throws Exception {
        open("song.wav");
        Uri second = write("second.mp3", new byte[1000]);
        click(combine_button);
        assertFalse(canSave());
        assertEquals(ctx.getString(R.string.add_files), ((Button) v(extra_button)).getText().toString());
        click(extra_button);
        Intent c = chooser("*/*");
        // The add-files picker allows several files; the result comes back as ClipData.
        assertTrue(((Intent) c.getParcelableExtra(EXTRA_INTENT)).getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("files", second));
        answer(c, result);
        QueuedConversion q = saveAs(COMBINE, "audio/wav", "song (combined).wav");
        // Inputs are the opened file first, then the added files in the order returned.
        assertEquals(Arrays.asList(src, second), q.inputs.stream().map(MediaFile::getUri).collect(Collectors.toList()));
    }

    @Test
    public void setAsRingtoneWritesToRingtonesFolderWithoutPicker() throws Exception {
        open("song.wav");
        click(set_as_ringtone_button);
        assertEquals(GONE, v(extra_button).getVisibility());
        click(chip_button_alarm);
        assertTrue(canSave());
        click(save_button);
        // No picker starts; the output goes straight into the app's ringtones folder under the
        // source file's name.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        File expected = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "song.wav");
        QueuedConversion q = request(1, SET_AS_RINGTONE, Uri.fromFile(expected));
        assertEquals("song.wav", q.outputName);
        // The alarm chip sets the ALARM stream type.
        assertEquals(StreamType.ALARM, q.params.get("streamType"));
    }

    @Test
    public void videoFileOffersVideoActionsAndExtractsAudio() throws Exception {
        open("clip.mp4");
        // For a video file, the audio-only actions are hidden and extracting audio is offered.
        assertEquals(GONE, v(convert_to_video_button).getVisibility());
        assertEquals(GONE, v(add_silence_button).getVisibility());
        assertEquals(GONE, v(combine_button).getVisibility());
        assertEquals(VISIBLE, v(extract_audio_button).getVisibility());
        click(convert_button);
        assertEquals(VISIBLE, v(video_conversions_chipgroup).getVisibility());
        assertEquals(GONE, v(audio_conversions_chipgroup).getVisibility());
        click(extract_audio_button);
        // Extract audio starts with the M4A chip checked.
        assertTrue(((Chip) v(chip_button_m4a)).isChecked());
        QueuedConversion q = saveAs(EXTRACT_AUDIO, "audio/mp4", "clip (converted).m4a");
        assertEquals(AudioFormat.M4A, q.params.get("format"));
    }

    @Test
    public void saveFollowsReadyStateAndSelectedActionIsHighlighted() throws Exception {
        open("song.wav");
        int highlight = ctx.getColor(R.color.highlightedActionBackgroundTintColor);
        click(trim_button);
        // The selected action's button takes the highlight tint.
        assertEquals(highlight, v(trim_button).getBackgroundTintList().getDefaultColor());
        assertFalse(canSave());
        // Trim is ready only when the range is less than the whole file: 0 to 50 can be saved, 0
        // to 100 cannot.
        pins(0, 50);
        assertTrue(canSave());
        pins(0, 100);
        assertFalse(canSave());
        click(cut_button);
        assertEquals(highlight, v(cut_button).getBackgroundTintList().getDefaultColor());
        ColorStateList trimTint = v(trim_button).getBackgroundTintList();
        // Switching to cut takes the highlight off trim; a null tint counts as not highlighted.
        assertTrue(trimTint == null || trimTint.getDefaultColor() != highlight);
    }
}
