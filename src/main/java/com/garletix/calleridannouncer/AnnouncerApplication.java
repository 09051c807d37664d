package com.garletix.calleridannouncer;

import android.app.Application;

/**
 * Keeps the settings that AnnouncerService reads; reset() drops them so that the next
 * announcement reads what the user just saved.
 */
public class AnnouncerApplication extends Application {

    private SettingsModel settingsModel;

    public SettingsModel getSettingsModel() {
        // Built lazily, so the first read after reset() loads whatever was saved since the last
        // model.
        if (settingsModel == null) {
            settingsModel = new SettingsModel(this);
        }
        return settingsModel;
    }

    public void reset() {
        settingsModel = null;
    }
}
