package com.melnebex.hseq;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.roscopeco.ormdroid.ORMDroidApplication;

/**
 * Opens the two databases before any screen starts: ActiveAndroid for news (Event, Photo,
 * Infotext) and ORMDroid for reports (Report, SJA, Risk, IA, Checkpoint).
 */
public class HSEQApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        ORMDroidApplication.initialize(this);
    }
}
