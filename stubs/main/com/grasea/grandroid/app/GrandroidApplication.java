// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.app;

import android.app.Application;

import com.grasea.grandroid.mvp.model.ModelProxy;

public class GrandroidApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ModelProxy.init(this);
    }
}
