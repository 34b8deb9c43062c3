// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package com.google.android.gms.common.api.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

import apiinternal.RemoteCall;
import feature.Feature;

/** A remote call with the features that it needs. */
public class TaskApiCall {
    private final RemoteCall call;
    private final Feature[] features;

    private TaskApiCall(RemoteCall call, Feature[] features) {
        this.call = call;
        this.features = features;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Feature[] getFeatures() {
        return features;
    }

    public void execute(Object client, TaskCompletionSource source) {
        call.accept(client, source);
    }

    public static class Builder {
        private RemoteCall call;
        private Feature[] features = new Feature[0];
        private boolean autoResolveMissingFeatures = true;

        public Builder setFeatures(Feature... features) {
            this.features = features;
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean autoResolve) {
            this.autoResolveMissingFeatures = autoResolve;
            return this;
        }

        public Builder run(RemoteCall call) {
            this.call = call;
            return this;
        }

        public TaskApiCall build() {
            return new TaskApiCall(call, features);
        }
    }
}
