/*
 * Tests ExtractAudioViewModel's output name, MP4-container check and MIME type, each driven by the
 * input file name or the chosen audio format.
 */
package com.brinevan.easymediaconverter.player.extractaudio;

import static org.junit.Assert.*;
import android.app.Application;
import android.net.Uri;
import androidx.test.core.app.ApplicationProvider;
import app.media.core.model.MediaFile;
import com.brinevan.easymediaconverter.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtractAudioViewModelTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ExtractAudioViewModel vm = new ExtractAudioViewModel(app);

    private void setFile(String name) {
        vm.setMediaInfo(MediaFile.fromUri(app, Uri.fromFile(new File(name))));
    }

    @Test
    public void outputNameUsesChosenFormatDefaultingToM4a() {
        setFile("clip.mp4");
        // The name keeps the input's base, adds the convert suffix string and takes the chosen
        // format's extension, which is .m4a until another format is picked.
        String base = "clip" + app.getString(R.string.suffix_convert);
        assertEquals(base + ".m4a", vm.buildOutputName());
        vm.selectMp3();
        assertEquals(base + ".mp3", vm.buildOutputName());
    }

    @Test
    public void mp4ContainerByExtension() {
        String[] names = {"a.mp4", "a.M4A", "a.mkv", "a.aac"};
        for (int i = 0; i < names.length; i++) {
            setFile(names[i]);
            // Only the first two names, mp4 and upper-case M4A, count as MP4 containers; mkv and
            // aac do not. The file name labels a failing case.
            assertEquals(names[i], i < 2, vm.isMp4Container());
        }
    }

    @Test
    public void extensionIsMimeType() {
        assertEquals("audio/mp4", vm.getMimeType());
        vm.selectFlac();
        assertEquals("audio/flac", vm.getMimeType());
    }
}
