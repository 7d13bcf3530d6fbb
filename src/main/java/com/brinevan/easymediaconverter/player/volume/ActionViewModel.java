/*
 * Keeps the file chosen for volume adjustment and derives the output's suggested name, with the
 * volume suffix put before the extension, and its MIME type from that file; setItem has to be
 * called before either getter.
 */
package com.brinevan.easymediaconverter.player.volume;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.audio.model.ConversionTask;
import app.media.core.model.MediaFile;
import app.media.util.FileNames;
import com.brinevan.easymediaconverter.player.ConvertArgs;

public class ActionViewModel extends AndroidViewModel {
	private MediaFile item;

	public ActionViewModel(Application application) {
		super(application);
	}

	String getTitle() {
		return FileNames.addSuffixBeforeExtension(
				item.getFileName(),
				ConvertArgs.getOutputSuffix(getApplication(), ConversionTask.ADJUST_VOLUME));
	}

	String getMimeType() {
		return item.getMimeType();
	}

	void setItem(MediaFile item) {
		this.item = item;
	}
}
