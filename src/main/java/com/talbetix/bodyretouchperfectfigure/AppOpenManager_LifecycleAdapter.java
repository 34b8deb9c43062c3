/*
 * Routes lifecycle events to AppOpenManager for the lifecycle library: ON_START calls onStart, and
 * every other event, as well as any onAny dispatch, is ignored.
 */
package com.talbetix.bodyretouchperfectfigure;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager appOpenManager;

    AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_START) {
                // With a logger present, the call only goes ahead if the logger approves the
                // "onStart" name with call type 1. This keeps the same method from running twice
                // for one event.
                if (!hasLogger || logger.approveCall("onStart", 1)) {
                    this.appOpenManager.onStart();
                }
            }
        }
    }
}
