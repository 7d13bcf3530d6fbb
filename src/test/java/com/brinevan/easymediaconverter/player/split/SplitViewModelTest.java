/*
 * Tests SplitViewModel's split point: where it starts, how it is clamped, when a split is allowed
 * and how the two outputs are named.
 */
package com.brinevan.easymediaconverter.player.split;

import static org.junit.Assert.*;
import android.app.Application;
import android.net.Uri;
import androidx.test.core.app.ApplicationProvider;
import app.media.core.model.MediaFile;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplitViewModelTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SplitViewModel vm = new SplitViewModel(app);

    @Test
    public void onlyFirstDurationCentersSplit() {
        vm.setDuration(60000);
        // Only the first duration places the split at its half, 30000. A later duration of 120000
        // leaves it there.
        assertEquals(30000L, (long) vm.getSplitPosition().getValue());
        vm.setDuration(120000);
        assertEquals(30000L, (long) vm.getSplitPosition().getValue());
    }

    @Test
    public void splitPositionIsClamped() {
        vm.setDuration(10000);
        vm.setSplitPositionMs(-5);
        assertEquals(0L, (long) vm.getSplitPosition().getValue());
        vm.setSplitPositionMs(12000);
        assertEquals(10000L, (long) vm.getSplitPosition().getValue());
    }

    @Test
    public void canSplitNeeds250msEachSide() {
        vm.setDuration(400);
        // At 400 ms the centred split leaves 200 ms on each side, below 250, so it is too short
        // before any move.
        assertEquals(true, vm.getTooShort().getValue());
        vm.setDuration(10000);
        long[] at = {249, 250, 9750, 9751};
        // Each side needs 250 ms: 249 fails, 250 and 9750 (10000 - 9750 = 250) pass, and 9751
        // fails. tooShort is the inverse of canSplit at every point here.
        boolean[] valid = {false, true, true, false};
        for (int i = 0; i < at.length; i++) {
            vm.setSplitPositionMs(at[i]);
            assertEquals("at " + at[i], valid[i], vm.getCanSplit().getValue());
            assertEquals("at " + at[i], !valid[i], vm.getTooShort().getValue());
        }
    }

    @Test
    public void outputNamesAreNumbered() {
        vm.setMedia(MediaFile.fromUri(app, Uri.fromFile(new File("song.mp3"))));
        assertEquals("song (1).mp3", vm.getFirstOutputName());
        assertEquals("song (2).mp3", vm.getSecondOutputName());
    }
}
