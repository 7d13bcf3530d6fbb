/*
 * Shows the recents list and opens the system picker for audio and video files. Each picked file
 * is added to the app's shared RecentFiles, and the first one is opened in PlayerActivity with its
 * URI as the intent data.
 */
package com.brinevan.easymediaconverter.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.media.core.model.MediaFile;
import app.media.util.FilePicker;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.application.BaseApplication;
import com.brinevan.easymediaconverter.main.recents.RecentFiles;
import com.brinevan.easymediaconverter.main.recents.RecentsFragment;
import com.brinevan.easymediaconverter.player.PlayerActivity;

import java.util.List;

/**
 * The launcher: the recents list and an Open control for media files.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_OPEN_MEDIA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The picker allows several files. Its result arrives in onActivityResult under
        // REQUEST_OPEN_MEDIA.
        findViewById(R.id.open_button).setOnClickListener(v ->
                startActivityForResult(FilePicker.createPickMediaIntent(), REQUEST_OPEN_MEDIA));

        // Adds the fragment only on first creation. After recreation the FragmentManager restores
        // it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.recents_container, new RecentsFragment())
                    .commit();
        }
    }

    /**
     * Every picked file becomes a recent entry, and the first one is opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code does nothing.
        if (requestCode == REQUEST_OPEN_MEDIA && resultCode == Activity.RESULT_OK && data != null) {
            final List<MediaFile> files = MediaFile.fromResultIntent(this, data);
            for (MediaFile file : files) {
                // Every picked file is recorded, not just the one that is opened.
                getRecentFiles().addOrTouch(file);
            }
            if (!files.isEmpty()) {
                // Only the first file opens. The others stay in the recents for later.
                openFile(files.get(0));
            }
        }
    }

    private RecentFiles getRecentFiles() {
        return ((BaseApplication) getApplication()).getAppComponents().getRecentFiles();
    }

    /**
     * Moves the file to the top of the recents and opens it in the player.
     */
    public void openFile(MediaFile file) {
        // openFile is public, so callers other than the picker result also move the file to the
        // top here.
        getRecentFiles().addOrTouch(file);
        // The read grant passes this activity's access to the document URI on to the player.
        startActivity(new Intent(this, PlayerActivity.class)
                .setData(file.getUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
