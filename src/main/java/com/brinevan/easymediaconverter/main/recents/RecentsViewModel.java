/*
 * Merges three LiveData streams into one flat list of row items for a recents screen: recent
 * files, the media repository's conversion state and file-store change signals. It rebuilds the
 * whole list whenever any of them fires. The list runs: a conversions header, unfinished active
 * conversions with the current one first, then queued and processing items. After those come a
 * recents header, an optional clear-history row, the recent entries and a footer. setRecentFiles
 * must be called before getItems, and getItems before refresh or onItemAction, because each reads
 * fields the earlier call sets. A separate progress LiveData relays the current conversion's
 * progress.
 */
package com.brinevan.easymediaconverter.main.recents;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.brinevan.easymediaconverter.application.BaseApplication;
import com.brinevan.easymediaconverter.main.recents.RecentFiles.RecentEntry;

import app.audio.core.conversion.MediaRepository;
import app.audio.core.conversion.items.ActiveConversion;
import app.audio.core.conversion.items.ProcessingConversion;
import app.audio.core.conversion.items.QueuedConversion;
import app.audio.core.storage.FileStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RecentsViewModel extends AndroidViewModel {
    private final FileStore fileStore;
    private final MediaRepository conversions;
    private final ProgressLiveData progress = new ProgressLiveData();

    private MediatorLiveData<List<RecentsListItem>> items;
    private RecentFiles recentFiles;
    /**
     * Latest values delivered by the two sources. Each stays null until its source first fires,
     * and a null value leaves that section out of the list.
     */
    private MediaRepository.ConversionState conversionState;
    private List<RecentEntry> recentEntries;

    public RecentsViewModel(Application application) {
        super(application);

        final BaseApplication app = (BaseApplication) application;
        fileStore = app.getAppComponents().getFileStore();
        conversions = app.getAppComponents().getMediaRepository();
    }

    /**
     * True when the current conversion or any listed conversion has not finished. A null current
     * is skipped, but the list itself must not be null.
     */
    private boolean hasUnfinished(ActiveConversion currentConversion, List<ActiveConversion> conversions) {
        if (currentConversion != null && !currentConversion.isFinished()) {
            return true;
        }

        for (ActiveConversion conversion : conversions) {
            if (!conversion.isFinished()) {
                return true;
            }
        }

        return false;
    }

    private void dismissConversionItem(ConversionItem item) {
        conversions.dismissConversion(item.conversion);
    }

    private void dismissQueuedItem(QueuedItem item) {
        conversions.dismissQueued(item.conversion);
    }

    private void dismissProcessingItem(ProcessingItem item) {
        conversions.dismissProcessing(item.conversion);
    }

    private void rebuildItems() {
        final List<RecentsListItem> newList = new ArrayList<>();

        if  (conversionState != null) {
            // The conversions header appears when at least one conversion is unfinished or
            // anything is queued or processing. A state where everything is finished and both
            // queues are empty gets no header.
            if (hasUnfinished(conversionState.current, conversionState.conversions) ||
                    !conversionState.queued.isEmpty() ||
                    !conversionState.processing.isEmpty()) {
                newList.add(new ConversionsHeaderItem());
            }

            // Show the unfinished current conversion after the header, followed by the other unfinished conversions
            if (conversionState.current != null && !conversionState.current.isFinished()) {
                newList.add(new ConversionItem(conversionState.current, true));
                // Only an unfinished current conversion drives the progress relay; otherwise the
                // relay is detached.
                progress.setSource(conversionState.current.getProgress());
            } else {
                progress.clearSource();
            }
            // Active conversions are not sorted and keep the repository's order.
            for (ActiveConversion conversion : conversionState.conversions) {
                if (!conversion.isFinished()) {
                    newList.add(new ConversionItem(conversion, false));
                }
            }

            // Queued and processing items share one list, so the sort interleaves them by their
            // conversions' sortKey, highest first.
            final ArrayList<RecentsListItem> currentItems = new ArrayList<>();

            // Queued items
            for (QueuedConversion queued : conversionState.queued) {
                currentItems.add(new QueuedItem(queued));
            }

            // Processing items
            for (ProcessingConversion processing : conversionState.processing) {
                currentItems.add(new ProcessingItem(processing));
            }

            sortItems(currentItems);
            newList.addAll(currentItems);
        }

        // Now show "Recent items" if we have any
        if (recentEntries != null && !recentEntries.isEmpty()) {
            newList.add(new RecentsHeaderItem());

            final ArrayList<RecentsListItem> recentItems = new ArrayList<>();

            // The clear-history row depends on the file store having files, not on how many recent
            // entries there are.
            if (!recentEntries.isEmpty() && fileStore.hasFiles()) {
                recentItems.add(new ClearHistoryItem());
            }

            for (RecentEntry recentFile : recentEntries) {
                recentItems.add(new RecentEntryItem(recentFile));
            }

            // For entries touched at 1000 and 2000 plus a clear-history row, the result is
            // clear-history, 2000, 1000. The row's value is Long.MAX_VALUE and the comparator is
            // descending.
            sortItems(recentItems);

            newList.addAll(recentItems);
        }

        // Have the dummy footer item at the bottom
        if (!newList.isEmpty()) {
            newList.add(new FooterItem());
        }

        items.setValue(newList);
    }

    /**
     * Maps each row to a long: access time for recent entries, the conversion's sortKey for queued
     * and processing rows, Long.MAX_VALUE for clear-history and 0 for anything else.
     * Collections.sort is stable, so equal values keep their insertion order.
     */
    private void sortItems(ArrayList<RecentsListItem> currentItems) {
        Collections.sort(currentItems, new Comparator<RecentsListItem>() {
            @Override
            public int compare(RecentsListItem item1, RecentsListItem item2) {
                final long item1Value;
                if (item1 instanceof RecentEntryItem) {
                    item1Value = ((RecentEntryItem) item1).entry.getLastAccessedTime();
                } else if (item1 instanceof QueuedItem) {
                    item1Value = ((QueuedItem) item1).conversion.sortKey;
                } else if (item1 instanceof ProcessingItem) {
                    item1Value = ((ProcessingItem) item1).conversion.sortKey;
                } else if (item1 instanceof ClearHistoryItem) {
                    item1Value = Long.MAX_VALUE;
                } else {
                    item1Value = 0;
                }

                final long item2Value;
                if (item2 instanceof RecentEntryItem) {
                    item2Value = ((RecentEntryItem) item2).entry.getLastAccessedTime();
                } else if (item2 instanceof QueuedItem) {
                    item2Value = ((QueuedItem) item2).conversion.sortKey;
                } else if (item2 instanceof ProcessingItem) {
                    item2Value = ((ProcessingItem) item2).conversion.sortKey;
                } else if (item2 instanceof ClearHistoryItem) {
                    item2Value = Long.MAX_VALUE;
                } else {
                    item2Value = 0;
                }

                // Sort this list in descending order (ie recent first)
                return Long.compare(item2Value, item1Value);
            }
        });
    }

    /**
     * The first call wires the three sources, and MediatorLiveData observes them only while the
     * returned LiveData has an active observer. recentFiles must already be set, or this throws
     * NullPointerException.
     */
    LiveData<List<RecentsListItem>> getItems() {
        if (items == null) {
            items = new MediatorLiveData<>();
            items.addSource(recentFiles.getEntries(), new Observer<List<RecentEntry>>() {
                @Override
                public void onChanged(List<RecentEntry> _entries) {
                    recentEntries = _entries;
                    rebuildItems();
                }
            });

            items.addSource(conversions.getConversionState(), new Observer<MediaRepository.ConversionState>() {
                @Override
                public void onChanged(MediaRepository.ConversionState _conversionState) {
                    conversionState = _conversionState;
                    rebuildItems();
                }
            });

            items.addSource(fileStore.getChanges(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean _hasChanges) {
                    // The Boolean is ignored. Any change signal just rebuilds, which re-evaluates
                    // fileStore.hasFiles() for the clear-history row.
                    rebuildItems();
                }
            });
        }

        return items;
    }

    /**
     * The rebuild follows from the publish in RecentFiles, which drops the recents header, the
     * clear-history row and every entry.
     */
    void clearHistory() {
        recentFiles.clear();
    }

    /**
     * The position indexes the last published list; this throws if no list has been published yet
     * or the position is out of range. Header and footer rows do nothing. A removed recent entry
     * triggers a rebuild through the publish in RecentFiles; clear-history empties the file store
     * and rebuilds directly.
     */
    void onItemAction(int position) {
        final RecentsListItem item = Objects.requireNonNull(items.getValue()).get(position);

        if (item instanceof RecentEntryItem) {
            recentFiles.remove(((RecentEntryItem) item).entry);
        } else if (item instanceof ConversionItem) {
            dismissConversionItem((ConversionItem) item);
        } else if (item instanceof QueuedItem) {
            dismissQueuedItem((QueuedItem) item);
        } else if (item instanceof ProcessingItem) {
            dismissProcessingItem((ProcessingItem) item);
        } else if (item instanceof ClearHistoryItem) {
            fileStore.clearFiles();
            rebuildItems();
        }
    }

    LiveData<Float> getProgress() {
        return progress;
    }

    /**
     * Rebuilds without new data. This re-sorts recent entries whose times were changed by a touch
     * that published nothing.
     */
    void refresh() {
        rebuildItems();
    }

    void setRecentFiles(RecentFiles recentFiles) {
        this.recentFiles = recentFiles;
    }

    interface RecentsListItem {
    }

    static class ConversionsHeaderItem implements RecentsListItem {
    }

    static class RecentsHeaderItem implements RecentsListItem {
    }

    static class RecentEntryItem implements RecentsListItem {
        final RecentEntry entry;

        RecentEntryItem(RecentEntry entry) {
            this.entry = entry;
        }
    }

    static class ClearHistoryItem implements RecentsListItem {
    }

    /**
     * Holds a sort key copied from the conversion's id at construction.
     */
    static abstract class TimedItem implements RecentsListItem {
        final int sortKey;

        TimedItem(int sortKey) {
            this.sortKey = sortKey;
        }
    }

    static class ConversionItem extends TimedItem {
        final ActiveConversion conversion;
        /**
         * True only for the repository's current conversion, the one whose progress is relayed.
         */
        final boolean current;

        ConversionItem(ActiveConversion conversion, boolean current) {
            super(conversion.id);
            this.conversion = conversion;
            this.current = current;
        }
    }

    static class QueuedItem extends TimedItem {
        final QueuedConversion conversion;

        QueuedItem(QueuedConversion conversion) {
            super(conversion.id);
            this.conversion = conversion;
        }
    }

    static class ProcessingItem extends TimedItem {
        final ProcessingConversion conversion;

        ProcessingItem(ProcessingConversion conversion) {
            super(conversion.id);
            this.conversion = conversion;
        }
    }

    private static class FooterItem implements RecentsListItem {
    }

    /**
     * Forwards values from at most one progress source at a time. setSource detaches the previous
     * source first, because MediatorLiveData rejects re-adding the same source with a new observer
     * and each rebuild passes a new one. clearSource leaves the last forwarded value in place.
     */
    private static class ProgressLiveData extends MediatorLiveData<Float> {
        private LiveData<Float> source;

        void clearSource() {
            if (source != null) {
                removeSource(source);
                source = null;
            }
        }

        void setSource(final LiveData<Float> source) {
            clearSource();

            addSource(source, new Observer<Float>() {
                @Override
                public void onChanged(final Float _progress) {
                    setValue(_progress);
                }
            });

            this.source = source;
        }
    }
}
