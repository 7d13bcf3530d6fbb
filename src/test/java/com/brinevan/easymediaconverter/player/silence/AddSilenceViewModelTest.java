/*
 * Tests that AddSilenceViewModel clamps its two inputs. Each row pairs an input with the value
 * expected back.
 */
package com.brinevan.easymediaconverter.player.silence;

import static org.junit.Assert.*;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddSilenceViewModelTest {
    private final AddSilenceViewModel vm = new AddSilenceViewModel(ApplicationProvider.getApplicationContext());

    @Test
    public void insertionPointClampedToMedia() {
        vm.setMaxDuration(60000);
        // The insertion point is held between 0 and the maximum duration: -1 gives 0, and 70000
        // gives 60000.
        for (long[] c : new long[][] {{-1, 0}, {1234, 1234}, {70000, 60000}}) {
            vm.setInsertionPoint(c[0]);
            assertEquals(c[1], (long) vm.getInsertionPoint().getValue());
        }
    }

    @Test
    public void silenceDurationClampedToOneSecondToOneHour() {
        // Silence length is held between 1000 and 3600000 ms, which is one second to one hour.
        for (long[] c : new long[][] {{500, 1000}, {5000, 5000}, {7200000, 3600000}}) {
            vm.setSilenceDuration(c[0]);
            assertEquals(c[1], (long) vm.getSilenceDuration().getValue());
        }
    }
}
