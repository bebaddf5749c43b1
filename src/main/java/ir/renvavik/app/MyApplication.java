package ir.renvavik.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ir.ixtero.RequestManager;

public class MyApplication extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        RequestManager.getInstance(this);
        AppPrefs.init(this);
    }

    /** One tracker per type, made on first use. */
    public synchronized Tracker getTracker(TrackerType type) {
        if (!trackers.containsKey(type)) {
            trackers.put(type, new Tracker());
        }
        return trackers.get(type);
    }
}
