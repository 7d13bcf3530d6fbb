package app.audio.core.conversion.items;

/**
 * A conversion whose inputs are being copied into the cache before the engine runs.
 */
public class ProcessingConversion {
    public final int id;
    public final long sortKey;
    public final String outputName;
    public volatile boolean cancelled;

    public ProcessingConversion(QueuedConversion queued) {
        id = queued.id;
        sortKey = queued.sortKey;
        outputName = queued.outputName;
    }
}
