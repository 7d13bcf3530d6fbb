/*
 * Holds the combine screen's state: the ordered list, whether combining is possible, and the
 * player's file that names the output and gives its MIME type. canCombine is true when more than
 * one entry is listed; addItem and removeItem refresh it, and moveItem leaves the count alone.
 * DurationBinder and DurationCache fill each row's duration, loading it once per file and reusing
 * the result on later binds. setMedia has to be called before getCombineTitle or getMimeType.
 */
package com.brinevan.easymediaconverter.player.combine;

import android.app.Application;
import android.widget.TextView;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.audio.model.ConversionTask;
import app.media.core.model.MediaFile;
import app.media.util.DurationLoader;
import app.media.util.FileNames;
import app.media.util.TimeFormatter;
import com.brinevan.easymediaconverter.player.ConvertArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CombineActionViewModel extends AndroidViewModel {
	/**
	 * Set to false in the constructor, so getValue returns a value from the start.
	 */
	private final MutableLiveData<Boolean> canCombine = new MutableLiveData<>();
	private final List<CombineItem> items = new ArrayList<>();
	private final DurationCache durationCache;
	private MediaFile item;

	public CombineActionViewModel(Application application) {
		super(application);

		// Lives as long as this view model, so loaded durations survive row recycling.
		durationCache = new DurationCache(new DurationLoader(application));

		canCombine.setValue(Boolean.FALSE);
	}

	private void updateCanCombine() {
		final boolean updatedValue = getItemCount() > 1;

		final Boolean curValue = Objects.requireNonNull(canCombine.getValue());
		// Only real changes are posted, so observers fire once each time the count crosses from
		// one to two entries or back.
		if (updatedValue != curValue) {
			canCombine.setValue(updatedValue);
		}
	}

	MediaFile[] getMediaArray() {
		final List<MediaFile> mediaFiles = new ArrayList<>();

		for (CombineItem item : items) {
			mediaFiles.add(item.item);
		}

		return mediaFiles.toArray(new MediaFile[0]);
	}

	/**
	 * The suffix for the combine task goes before the extension of the player's file name.
	 */
	String getCombineTitle() {
		return FileNames.addSuffixBeforeExtension(
				item.getFileName(),
				ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.COMBINE));
	}

	CombineItem getItem(int index) {
		return items.get(index);
	}

	int getItemCount() {
		return items.size();
	}

	DurationCache getDurationCache() {
		return durationCache;
	}

	String getMimeType() {
		return item.getMimeType();
	}

	int addItem(MediaFile item) {
		// A linear scan by MediaFile.equals keeps duplicates out of the list.
		for (CombineItem combineItem : items) {
			if (combineItem.item.equals(item)) {
				// Already added.
				return -1;
			}
		}

		items.add(new CombineItem(item));

		updateCanCombine();

		return items.size() - 1;
	}

	/**
	 * Removes and then inserts; for example, [A, B, C] with 2 to 0 gives [C, A, B]. The count
	 * doesn't change, so canCombine isn't touched.
	 */
	void moveItem(int posFrom, int posTo) {
		final CombineItem oldItem = items.get(posFrom);

		items.remove(posFrom);

		items.add(posTo, oldItem);
	}

	void removeItem(int pos) {
		items.remove(pos);

		updateCanCombine();
	}

	void setMedia(MediaFile item) {
		this.item = item;
	}

	LiveData<Boolean> getCanCombine() {
		return canCombine;
	}

	/**
	 * One per row; item tracks the file last bound, so a late result for a recycled row can be
	 * told apart.
	 */
	static class DurationBinder {
		private final TextView durationView;
		private final LifecycleOwner owner;
		private final DurationCache cache;
		private final StringBuilder text = new StringBuilder();
		private final DurationBinder.Callback callback;
		private MediaFile item;

		DurationBinder(TextView durationView, LifecycleOwner owner, DurationCache cache,
			Callback callback) {
			this.owner = owner;
			this.cache = cache;
			this.callback = callback;
			this.durationView = durationView;
		}

		void bind(final MediaFile mediaFile) {
			item = mediaFile;

			// A duration the file already has is shown directly, without the cache.
			if (mediaFile.getDurationMs() >= 0) {
				TimeFormatter.setElapsedTime(text, durationView, mediaFile.getDurationMs());
			} else {
				final LiveData<Long> liveData = cache.getDuration(mediaFile);
				// The cached LiveData must already hold a value here, or requireNonNull throws.
				final long duration = Objects.requireNonNull(liveData.getValue());

				// -1 means the load is still running; any other negative value falls through to
				// the error text.
				if (duration >= 0) {
					TimeFormatter.setElapsedTime(text, durationView, duration);
				} else if (duration == -1) {
					// Duration is still loading.
					// Temporarily show no text until we have a real duration to display
          durationView.setText("");
					// Clears every observer the owner has on this LiveData before adding one, so
					// repeated binds of one file don't pile up observers.
					liveData.removeObservers(owner);
					liveData.observe(owner, new Observer<Long>() {
						@Override
						public void onChanged(Long duration) {
							if (Objects.requireNonNull(duration) != -1) {
								// If the row now shows another file, nothing is drawn here; the
								// callback asks for a full rebind instead.
								if (mediaFile.equals(item)) {
									if (duration >= 0) {
										TimeFormatter.setElapsedTime(text, durationView, duration);
										durationView.setAlpha(0.0f);
										durationView.animate().alpha(1.0f);
									} else {
										durationView.setText("--:--");
									}
								} else {
									callback.onOtherFileLoaded();
								}
								// After a final value the observer detaches, since the value stays
								// in the cache for later binds.
								liveData.removeObservers(owner);
							}
						}
					});
				} else {
					// An error occurred.
					durationView.setText("--:--");
				}
			}
		}

		public interface Callback {
			void onOtherFileLoaded();
		}
	}

	static class DurationCache {
		/**
		 * Keyed by MediaFile equality; entries are never removed, so a failed load stays cached as
		 * well.
		 */
		private final Map<MediaFile, LiveData<Long>> cache = new HashMap<>();
		private final DurationLoader loader;

		DurationCache(DurationLoader loader) {
			this.loader = loader;
		}

		private LiveData<Long> loadDuration(MediaFile mediaFile) {
			if (mediaFile.getDurationMs() >= 0) {
				final MutableLiveData<Long> duration = new MutableLiveData<>();
				duration.setValue(mediaFile.getDurationMs());
				return duration;
			} else {
				return loader.loadDuration(mediaFile.getUri());
			}
		}

		/**
		 * The first request for a file starts its load, and later requests return the same
		 * LiveData.
		 */
		LiveData<Long> getDuration(MediaFile mediaFile) {
			LiveData<Long> value = cache.get(mediaFile);
			if (value != null) {
				return value;
			}

			value = loadDuration(mediaFile);
			cache.put(mediaFile, value);

			return value;
		}
	}

	static class CombineItem {
		final MediaFile item;

		CombineItem(MediaFile item) {
			this.item = item;
		}
	}
}
