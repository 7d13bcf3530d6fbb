package mediaengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native media conversion engine (an FFmpeg-like transcoder), which can't run
 * here. It transcodes nothing: it prints the task and its parameters, then writes each output from
 * its inputs' bytes (all inputs in their order when there is one output, the whole input into each
 * output when there are several), reporting progress by bytes written.
 */
public final class MediaEngine {
    public interface ProgressListener {
        /**
         * Returns false to stop the run, which then throws InterruptedIOException.
         */
        boolean onProgress(float fraction);
    }

    public static void execute(String task, List<File> inputs, List<OutputStream> outputs, Map<String, Object> params,
                               ProgressListener listener) throws IOException {
        System.out.println("MediaEngine " + task + " inputs=" + inputs + " outputs=" + outputs.size() + " params=" + params);

        long total = 0;
        for (File input : inputs) {
            total += input.length();
        }
        total = Math.max(1, total * (outputs.size() > 1 ? outputs.size() : 1));

        long written = 0;
        final byte[] buffer = new byte[8192];
        for (OutputStream output : outputs) {
            final List<File> sources = outputs.size() > 1 ? inputs.subList(0, 1) : inputs;
            for (File source : sources) {
                try (InputStream in = new FileInputStream(source)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        written += read;
                        if (!listener.onProgress((float) written / total)) {
                            throw new InterruptedIOException("Cancelled");
                        }
                    }
                }
            }
        }
        listener.onProgress(1f);
    }
}
