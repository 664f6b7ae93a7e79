// Stand-in for the app runtime that loads this module (a host program that can't be had here):
// its activity, with only the members the module calls.
package com.solvavo.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvavo.vm.Function;

import java.util.ArrayList;

public class KonyMain extends Activity {
    /** The SDK level the runtime runs on. */
    public static int cZ = Build.VERSION.SDK_INT;
    /** The runtime's app type; 3 loads raw resources from the app's folder. */
    public static int appType = 0;

    private static KonyMain activityContext;
    private static Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
    }

    public static KonyMain getActivityContext() {
        return activityContext;
    }

    public static int getAppType() {
        return appType;
    }

    /** The main thread's handler: a message of what 7 calls the Function in obj with the bundle's key0, key1, ... */
    public static synchronized Handler X() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != 7) {
                        return;
                    }
                    Bundle data = msg.getData();
                    ArrayList<Object> args = new ArrayList<Object>();
                    while (data.containsKey("key" + args.size())) {
                        args.add(data.get("key" + args.size()));
                    }
                    ((Function) msg.obj).execute(args.toArray());
                }
            };
        }
        return mainHandler;
    }
}
