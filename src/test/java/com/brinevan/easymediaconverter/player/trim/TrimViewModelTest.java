/*
 * Tests TrimViewModel's clamping of trim bounds and when a trim is allowed. The kept part runs
 * from start to end.
 */
package com.brinevan.easymediaconverter.player.trim;

import static org.junit.Assert.*;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrimViewModelTest {
    private final TrimViewModel vm = new TrimViewModel(ApplicationProvider.getApplicationContext());

    @Test
    public void trimBoundsAreClamped() {
        vm.setDuration(10000);
        // Fractions 0 and 1 select the whole 10000 ms. After that, an end is held between the
        // start and the duration, and a start between 0 and the end.
        vm.setFractions(0f, 1f);
        vm.setTrimEnd(12000);
        assertEquals(10000L, (long) vm.getTrimEnd().getValue());
        vm.setTrimStart(-5);
        assertEquals(0L, (long) vm.getTrimStart().getValue());
        vm.setTrimStart(3000);
        vm.setTrimEnd(2000);
        assertEquals(3000L, (long) vm.getTrimEnd().getValue());
        vm.setTrimEnd(8000);
        vm.setTrimStart(9000);
        assertEquals(8000L, (long) vm.getTrimStart().getValue());
        // Once the duration shrinks to 5000, the start caps at 5000 even though the end is 8000.
        vm.setDuration(5000);
        vm.setTrimStart(9000);
        assertEquals(5000L, (long) vm.getTrimStart().getValue());
    }

    @Test
    public void canTrimNeedsASubRangeOfAtLeast250ms() {
        vm.setDuration(10000);
        vm.setFractions(0f, 1f);
        // The full range trims nothing, so neither flag is set. A start of 9750 keeps exactly 250
        // ms and passes, while 9751 keeps 249 and is too short.
        check(false, false);
        vm.setTrimStart(9750);
        check(true, false);
        vm.setTrimStart(9751);
        check(false, true);
    }

    private void check(boolean canTrim, boolean tooShort) {
        assertEquals(canTrim, vm.getCanTrim().getValue());
        assertEquals(tooShort, vm.getTooShort().getValue());
    }
}
