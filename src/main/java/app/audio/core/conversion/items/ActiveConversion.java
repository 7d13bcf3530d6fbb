/*
 * Holds one conversion's progress and outcome. The conversion worker writes them and the UI reads
 * them: progress goes through LiveData, and the flags are volatile so other threads see the latest
 * values.
 */
package app.audio.core.conversion.items;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * A conversion the engine has taken, with its progress from 0 to 1. It stays after finishing until
 * dismissed.
 */
public class ActiveConversion {
    public final int id;
    public final String outputName;
    private final MutableLiveData<Float> progress = new MutableLiveData<>();
    private volatile boolean finished;
    private volatile boolean failed;
    private volatile boolean cancelled;

    public ActiveConversion(int id, String outputName) {
        this.id = id;
        this.outputName = outputName;
    }

    public LiveData<Float> getProgress() {
        return progress;
    }

    /**
     * Uses postValue so the worker thread can report progress.
     */
    public void setProgress(float fraction) {
        progress.postValue(fraction);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return failed;
    }

    public void finish(boolean success) {
        // failed is written before finished, so a reader that sees finished as true also sees the
        // matching failed value.
        failed = !success;
        finished = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only sets the flag. The worker sees it in the engine's progress callback.
     */
    public void cancel() {
        cancelled = true;
    }
}
