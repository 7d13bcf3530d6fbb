package app.audio.core.conversion.items;

import android.net.Uri;

import app.audio.core.model.EditAction;
import app.media.core.model.MediaFile;

import java.util.List;
import java.util.Map;

/**
 * A submitted conversion waiting for the worker. It holds everything the engine will be given.
 */
public class QueuedConversion {
    public final int id;
    /**
     * The submission time; the recents list shows the newest first.
     */
    public final long sortKey;
    public final EditAction action;
    public final List<MediaFile> inputs;
    public final List<Uri> outputs;
    public final String outputName;
    public final Map<String, Object> params;

    public QueuedConversion(int id, long sortKey, EditAction action, List<MediaFile> inputs, List<Uri> outputs,
                            String outputName, Map<String, Object> params) {
        this.id = id;
        this.sortKey = sortKey;
        this.action = action;
        this.inputs = inputs;
        this.outputs = outputs;
        this.outputName = outputName;
        this.params = params;
    }
}
