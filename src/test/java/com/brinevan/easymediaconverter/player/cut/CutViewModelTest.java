/*
 * Tests CutViewModel's clamping of user-entered times and when a cut is allowed. A cut removes the
 * part from start to end, and at least 250 ms must remain.
 */
package com.brinevan.easymediaconverter.player.cut;

import static org.junit.Assert.*;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutViewModelTest {
    private final CutViewModel vm = new CutViewModel(ApplicationProvider.getApplicationContext());

    @Test
    public void userTimesAreClamped() {
        vm.setDuration(60000);
        vm.setRange(0f, 1f);
        // 70000 exceeds the 60000 duration and is capped. Further down, an end before the start is
        // raised to the start, and a start is held between 0 and the end.
        vm.setEndTimeFromUser(70000);
        assertEquals(60000L, (long) vm.getEndTime().getValue());
        vm.setStartTimeFromUser(10000);
        vm.setEndTimeFromUser(5000);
        assertEquals(10000L, (long) vm.getEndTime().getValue());
        vm.setEndTimeFromUser(40000);
        vm.setStartTimeFromUser(-5);
        assertEquals(0L, (long) vm.getStartTime().getValue());
        vm.setStartTimeFromUser(50000);
        assertEquals(40000L, (long) vm.getStartTime().getValue());
        // After the duration shrinks to 30000, the start caps at 30000 even though the end was
        // last set to 40000.
        vm.setDuration(30000);
        vm.setStartTimeFromUser(50000);
        assertEquals(30000L, (long) vm.getStartTime().getValue());
    }

    @Test
    public void canCutNeedsACutAnd250msRemaining() {
        vm.setDuration(10000);
        // With nothing cut, neither flag is set. An end of 9750 leaves exactly 250 ms and passes,
        // 9751 leaves 249 and is too short, and a start of 1 brings the cut back to 9750.
        vm.setRange(0f, 0f);
        check(false, false);
        vm.setEndTimeFromUser(9750);
        check(true, false);
        vm.setEndTimeFromUser(9751);
        check(false, true);
        vm.setStartTimeFromUser(1);
        check(true, false);
    }

    private void check(boolean canCut, boolean tooShort) {
        assertEquals(canCut, vm.getCanCut().getValue());
        assertEquals(tooShort, vm.getTooShort().getValue());
    }
}
