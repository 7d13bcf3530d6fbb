/*
 * Keeps an in-memory list of recently used media files, one entry per URI, each stamped with the
 * time it was last added or touched, and exposes it through LiveData. Add, remove and clear
 * publish a fresh copy of the list. Construction and every publishing change must happen on the
 * main thread, because each calls setValue.
 */
package com.brinevan.easymediaconverter.main.recents;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.core.model.MediaFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecentFiles {
    private final List<RecentEntry> entries = new ArrayList<>();
    private final MutableLiveData<List<RecentEntry>> liveEntries = new MutableLiveData<>();

    public RecentFiles() {
        // Until the first change, observers receive the backing list itself rather than a copy.
        liveEntries.setValue(entries);
    }

    /**
     * Matches by URI equality. A known file only has its time refreshed and nothing is published;
     * a new file is appended and a copy is published.
     */
    public void addOrTouch(MediaFile file) {
        for (RecentEntry entry : entries) {
            if (entry.file.getUri().equals(file.getUri())) {
                entry.touch();
                return;
            }
        }

        entries.add(new RecentEntry(file));
        liveEntries.setValue(new ArrayList<>(entries));
    }

    void clear() {
        entries.clear();
        liveEntries.setValue(new ArrayList<>(entries));
    }

    LiveData<List<RecentEntry>> getEntries() {
        return liveEntries;
    }

    /**
     * Removes at most the first entry whose URI equals the given one, and publishes only when such
     * an entry was found.
     */
    void removeByUri(Uri uri)  {
        for (Iterator<RecentEntry> iter = entries.iterator(); iter.hasNext();) {
            if (iter.next().file.getUri().equals(uri)) {
                iter.remove();
                liveEntries.setValue(new ArrayList<>(entries));
                return;
            }
        }
    }

    void remove(RecentEntry entry) {
        entries.remove(entry);
        liveEntries.setValue(new ArrayList<>(entries));
    }

    static class RecentEntry {
        final MediaFile file;
        /**
         * Milliseconds from System.currentTimeMillis; the view model sorts recent rows by this
         * value, newest first.
         */
        private long lastAccessedTime;

        RecentEntry(MediaFile file) {
            this.file = file;
            this.lastAccessedTime = System.currentTimeMillis();
        }

        long getLastAccessedTime() {
            return lastAccessedTime;
        }

        void touch() {
            lastAccessedTime = System.currentTimeMillis();
        }
    }
}
