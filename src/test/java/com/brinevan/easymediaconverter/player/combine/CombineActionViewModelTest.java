/*
 * Tests CombineActionViewModel's list logic under Robolectric: adding returns the new index or -1
 * for a repeat, moves and removals reorder entries, and canCombine is emitted only when its value
 * flips. JUnit builds a fresh test instance, and so a fresh view model, for each test.
 */
package com.brinevan.easymediaconverter.player.combine;

import static org.junit.Assert.*;
import android.app.Application;
import android.net.Uri;
import androidx.test.core.app.ApplicationProvider;
import app.media.core.model.MediaFile;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CombineActionViewModelTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final CombineActionViewModel vm = new CombineActionViewModel(app);

    /**
     * Each call makes a new MediaFile, so the -1 for a second "a.mp3" shows duplicates are found
     * by file, not by reference.
     */
    private MediaFile file(String name) {
        return MediaFile.fromUri(app, Uri.fromFile(new File(name)));
    }

    private void checkOrder(MediaFile... expected) {
        assertEquals(expected.length, vm.getItemCount());
        // assertSame checks identity, so the view model must hand back the very objects passed in.
        for (int i = 0; i < expected.length; i++) assertSame(expected[i], vm.getItem(i).item);
    }

    @Test
    public void addItemReturnsIndexOrMinusOneForDuplicate() {
        assertEquals(0, vm.addItem(file("a.mp3")));
        assertEquals(1, vm.addItem(file("b.mp3")));
        assertEquals(-1, vm.addItem(file("a.mp3")));
        assertEquals(2, vm.getItemCount());
    }

    @Test
    public void moveAndRemoveKeepOrder() {
        MediaFile a = file("a.mp3"), b = file("b.mp3"), c = file("c.mp3");
        vm.addItem(a);
        vm.addItem(b);
        vm.addItem(c);
        // Moving index 0 to 2 shifts the rest up: [a, b, c] becomes [b, c, a], and removing index
        // 1 then drops c.
        vm.moveItem(0, 2);
        checkOrder(b, c, a);
        vm.removeItem(1);
        checkOrder(b, a);
    }

    @Test
    public void canCombinePublishedOnlyAcrossTwoItems() {
        List<Boolean> seen = new ArrayList<>();
        vm.getCanCombine().observeForever(seen::add);
        vm.addItem(file("a.mp3"));
        vm.addItem(file("b.mp3"));
        vm.addItem(file("c.mp3"));
        vm.removeItem(0);
        vm.removeItem(0);
        // The recorded values run false at the start or first add, true at the second add, nothing
        // for the third add or the first removal (two items remain), and false at one item.
        assertEquals(List.of(false, true, false), seen);
    }
}
