/*
 * Builds the app-wide objects once, when the process starts, and hands them out through
 * getAppComponents. Activities reach them by casting getApplication() to this class.
 */
package com.brinevan.easymediaconverter.application;

import android.app.Application;

import com.brinevan.easymediaconverter.main.recents.RecentFiles;

import app.audio.core.conversion.MediaRepository;
import app.audio.core.storage.FileStore;

public class BaseApplication extends Application {
    private AppComponents appComponents;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponents = new AppComponents(this);
    }

    public AppComponents getAppComponents() {
        return appComponents;
    }

    /**
     * The app-wide objects, one of each.
     */
    public static class AppComponents {
        private final FileStore fileStore;
        private final MediaRepository mediaRepository;
        private final RecentFiles recentFiles = new RecentFiles();

        /**
         * The FileStore is built first because the repository records finished outputs into it.
         * Both get the Application, so they outlive any activity.
         */
        AppComponents(Application application) {
            fileStore = new FileStore(application);
            mediaRepository = new MediaRepository(application, fileStore);
        }

        public FileStore getFileStore() {
            return fileStore;
        }

        public MediaRepository getMediaRepository() {
            return mediaRepository;
        }

        public RecentFiles getRecentFiles() {
            return recentFiles;
        }
    }
}
