/*
 * Moves each submitted conversion through stages held in lists under the instance lock. submit
 * puts it in queued and hands run to the executor. run moves it to processing while the input
 * documents are copied into a cache folder, makes it current while MediaEngine writes the outputs,
 * and then keeps it in conversions unless it was cancelled. Every change posts a fresh
 * ConversionState snapshot through LiveData. The dismiss methods act on whatever stage an item is
 * in, and run checks between stages whether its item is still there.
 */
package app.audio.core.conversion;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.core.conversion.items.ActiveConversion;
import app.audio.core.conversion.items.ProcessingConversion;
import app.audio.core.conversion.items.QueuedConversion;
import app.audio.core.model.EditAction;
import app.audio.core.storage.FileStore;
import app.audio.model.StreamType;
import app.media.core.model.MediaFile;
import app.media.util.BackgroundExecutors;
import app.media.util.FileUtils;
import app.media.util.log.Logger;
import mediaengine.MediaEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Runs submitted conversions one at a time on a background worker: queued, then processing while
 * the inputs are copied into the cache, then the current conversion while the engine writes, then
 * finished. Every change publishes a new ConversionState.
 */
public class MediaRepository {
    private final Context context;
    private final FileStore fileStore;
    /**
     * run fills this folder with input copies and empties it in its finally block, so copies last
     * only for one conversion.
     */
    private final File cacheDir;
    private final Executor executor = BackgroundExecutors.createExecutor();
    private final MutableLiveData<ConversionState> conversionState = new MutableLiveData<>();

    /**
     * A conversion sits in one stage at a time: one of these three lists, or current. run moves it
     * forward and the dismiss methods take it out.
     */
    private final List<QueuedConversion> queued = new ArrayList<>();
    private final List<ProcessingConversion> processing = new ArrayList<>();
    private final List<ActiveConversion> conversions = new ArrayList<>();
    private ActiveConversion current;
    /**
     * Ids start at 1 and grow by one per submit, under the lock.
     */
    private int nextId = 1;

    public MediaRepository(Context context, FileStore fileStore) {
        this.context = context.getApplicationContext();
        this.fileStore = fileStore;
        this.cacheDir = new File(context.getCacheDir(), "conversion");
        // Posts an empty state at once, so observers have a value before anything is submitted.
        publish();
    }

    /**
     * Synchronized so the lists aren't copied while another thread changes them. postValue lets
     * worker threads publish, and LiveData delivers the value to observers on the main thread.
     */
    private synchronized void publish() {
        conversionState.postValue(new ConversionState(current, new ArrayList<>(conversions), new ArrayList<>(queued),
                new ArrayList<>(processing)));
    }

    /**
     * Queues a conversion of inputs into outputs. params go to the engine as they are; a
     * SET_AS_RINGTONE request carries its StreamType under "streamType".
     */
    public synchronized QueuedConversion submit(EditAction action, List<MediaFile> inputs, List<Uri> outputs,
                                                String outputName, Map<String, Object> params) {
        // The sort key is the submission time in milliseconds.
        final QueuedConversion request = new QueuedConversion(nextId++, System.currentTimeMillis(), action, inputs,
                outputs, outputName, params);
        queued.add(request);
        publish();
        // The request stays in queued until run picks it up, so dismissQueued can still drop it
        // before then.
        executor.execute(() -> run(request));
        return request;
    }

    private void run(QueuedConversion request) {
        final ProcessingConversion preparing;
        synchronized (this) {
            // Dismissed while waiting.
            if (!queued.remove(request)) {
                return;
            }
            preparing = new ProcessingConversion(request);
            processing.add(preparing);
            publish();
        }

        // Created before copying so that a failed copy can still be recorded as a failed
        // conversion with this id and name.
        final ActiveConversion conversion = new ActiveConversion(request.id, request.outputName);
        try {
            cacheDir.mkdirs();
            final List<File> copies = new ArrayList<>();
            for (MediaFile input : request.inputs) {
                // Checked between inputs, so a dismiss during a long copy takes effect once that
                // copy ends.
                if (preparing.cancelled) {
                    return;
                }
                copies.add(copyToCache(input));
            }

            synchronized (this) {
                // False means dismissProcessing removed it during copying, so the engine never
                // starts.
                if (!processing.remove(preparing)) {
                    return;
                }
                current = conversion;
                publish();
            }

            // Gives observers a 0 value before the engine reports its first fraction.
            conversion.setProgress(0f);
            writeOutputs(request, copies, conversion);
            conversion.finish(true);
        } catch (Exception e) {
            Logger.logException(e);
            conversion.finish(false);
        } finally {
            // Runs on every exit, including the early returns.
            FileUtils.deleteContents(cacheDir);
            synchronized (this) {
                // True only while this run still owns the item: it failed while still in
                // processing, or it reached current. An item dismissed during copying matches
                // neither, and a cancelled current one is cleared but not kept.
                if (processing.remove(preparing) || current == conversion) {
                    if (!conversion.isCancelled()) {
                        conversions.add(conversion);
                    }
                    current = null;
                }
                publish();
            }
        }
    }

    private File copyToCache(MediaFile input) throws IOException {
        final File copy = FileUtils.createTempFile(input.getFileName(), cacheDir);
        try (InputStream in = Objects.requireNonNull(context.getContentResolver().openInputStream(input.getUri()));
             OutputStream out = new FileOutputStream(copy)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return copy;
    }

    private void writeOutputs(QueuedConversion request, List<File> inputs, ActiveConversion conversion) throws IOException {
        final List<OutputStream> streams = new ArrayList<>();
        try {
            for (Uri output : request.outputs) {
                // Every output is opened before the engine starts. If one fails to open, the
                // finally block closes those already opened.
                streams.add(Objects.requireNonNull(context.getContentResolver().openOutputStream(output)));
            }
            // The callback posts each fraction as progress and returns false once the conversion
            // has been cancelled.
            MediaEngine.execute(request.action.name(), inputs, streams, request.params, fraction -> {
                conversion.setProgress(fraction);
                return !conversion.isCancelled();
            });
        } finally {
            for (OutputStream stream : streams) {
                stream.close();
            }
        }
        // Checked after the streams are closed. A cancelled run records no outputs and sets no
        // ringtone, and the exception sends run down its failure path.
        if (conversion.isCancelled()) {
            throw new InterruptedIOException("Cancelled");
        }

        for (Uri output : request.outputs) {
            fileStore.addFile(output);
        }
        if (request.action == EditAction.SET_AS_RINGTONE) {
            // The params must hold a StreamType under this key. A missing or different value
            // throws, and the conversion is marked failed, even though its outputs were already
            // added to the FileStore. The first output becomes the ringtone.
            final StreamType streamType = (StreamType) Objects.requireNonNull(request.params.get("streamType"));
            RingtoneManager.setActualDefaultRingtoneUri(context, streamType.ringtoneType, request.outputs.get(0));
        }
    }

    public LiveData<ConversionState> getConversionState() {
        return conversionState;
    }

    /**
     * Drops a waiting conversion, so it never runs.
     */
    public synchronized void dismissQueued(QueuedConversion conversion) {
        queued.remove(conversion);
        publish();
    }

    /**
     * Stops a conversion whose inputs are being copied.
     */
    public synchronized void dismissProcessing(ProcessingConversion conversion) {
        // The flag stops run before its next input copy. The removal makes run skip the engine and
        // keep no record.
        conversion.cancelled = true;
        processing.remove(conversion);
        publish();
    }

    /**
     * Removes a finished conversion, or stops the current one.
     */
    public synchronized void dismissConversion(ActiveConversion conversion) {
        // A current conversion is only flagged. run's finally block then clears current and
        // publishes.
        if (conversion == current) {
            conversion.cancel();
        } else {
            conversions.remove(conversion);
            publish();
        }
    }

    /**
     * Built only by publish, with its own copies of the lists, so later changes to the repository
     * don't show through.
     */
    public static class ConversionState {
        public final ActiveConversion current;
        /**
         * Conversions that are no longer current.
         */
        public final List<ActiveConversion> conversions;
        public final List<QueuedConversion> queued;
        public final List<ProcessingConversion> processing;

        ConversionState(ActiveConversion current, List<ActiveConversion> conversions, List<QueuedConversion> queued,
                        List<ProcessingConversion> processing) {
            this.current = current;
            this.conversions = conversions;
            this.queued = queued;
            this.processing = processing;
        }
    }
}
