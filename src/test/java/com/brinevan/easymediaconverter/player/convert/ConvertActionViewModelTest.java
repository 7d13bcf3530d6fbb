/*
 * Tests how ConvertActionViewModel keeps its bitrate choice as the mode or format changes, and how
 * it names outputs and reads the input format. setBitrate takes a position rather than kbps, and
 * getBitrateSetting prints as the mode and its value. The default format offers all three modes
 * and writes .mp3, AAC narrows the modes, and FLAC offers none.
 */
package com.brinevan.easymediaconverter.player.convert;

import static app.audio.model.BitrateTables.BitrateMode.*;
import static org.junit.Assert.*;
import android.app.Application;
import android.net.Uri;
import androidx.test.core.app.ApplicationProvider;
import app.audio.model.AudioFormat;
import app.audio.model.BitrateTables.BitrateMode;
import app.media.core.model.MediaFile;
import com.brinevan.easymediaconverter.R;
import java.io.File;
import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertActionViewModelTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ConvertActionViewModel vm = new ConvertActionViewModel(app);

    private void check(BitrateMode mode, int value) {
        assertEquals(mode + " " + value, vm.getBitrateSetting().toString());
    }

    private void setFile(String name) {
        vm.setFile(MediaFile.fromUri(app, Uri.fromFile(new File(name))));
    }

    @Test
    public void switchingBetweenCbrAndAbrKeepsKbps() {
        // CBR position 8 reads as 128, and switching to ABR keeps 128. ABR position 13 then comes
        // back as CBR 320.
        vm.setBitrateMode(CBR);
        check(CBR, 192);
        vm.setBitrate(8);
        check(CBR, 128);
        vm.setBitrateMode(ABR);
        check(ABR, 128);
        vm.setBitrate(13);
        vm.setBitrateMode(CBR);
        check(CBR, 320);
    }

    @Test
    public void vbrStartsAtDefaultAndReselectingKeepsPosition() {
        // Entering VBR from CBR gives the default 2, whatever the CBR position. Reselecting VBR
        // keeps position 0, which reads 9, and leaving VBR puts CBR back at its default 192.
        vm.setBitrateMode(CBR);
        vm.setBitrate(0);
        vm.setBitrateMode(VBR);
        check(VBR, 2);
        vm.setBitrate(0);
        vm.setBitrateMode(VBR);
        check(VBR, 9);
        vm.setBitrateMode(CBR);
        check(CBR, 192);
    }

    @Test
    public void missingModeIsIgnoredAndNullDropsSelection() {
        // AAC lacks ABR, so asking for it first leaves no bitrate selected and later leaves CBR 96
        // untouched. A null mode clears the setting.
        vm.selectAac();
        vm.setBitrateMode(ABR);
        assertNull(vm.getSelectedBitrate());
        vm.setBitrateMode(CBR);
        vm.setBitrate(3);
        vm.setBitrateMode(ABR);
        check(CBR, 96);
        vm.setBitrateMode(null);
        assertNull(vm.getBitrateSetting());
    }

    @Test
    public void availableModesFollowFormat() {
        assertEquals(EnumSet.allOf(BitrateMode.class), vm.getAvailableBitrateModes());
        vm.selectAac();
        assertEquals(EnumSet.of(CBR, VBR), vm.getAvailableBitrateModes());
        vm.selectFlac();
        assertNull(vm.getAvailableBitrateModes());
    }

    @Test
    public void outputNames() {
        setFile("song.wav");
        assertEquals("song" + app.getString(R.string.suffix_convert) + ".mp3", vm.getOutputPath());
        // Timestamped names take a prefix by media kind, then eight digits, an underscore and six
        // digits.
        assertTrue(vm.getOutputFileName().matches("Audio_\\d{8}_\\d{6}\\.mp3"));
        vm.selectMkv();
        assertTrue(vm.getOutputFileName().matches("Video_\\d{8}_\\d{6}\\.mkv"));
    }

    @Test
    public void fileFormatFromExtension() {
        // Extension matching ignores case, and an extension with no known format gives null.
        setFile("song.WAV");
        assertEquals(AudioFormat.WAVE_PCM, vm.getFileFormat());
        setFile("notes.txt");
        assertNull(vm.getFileFormat());
    }
}
