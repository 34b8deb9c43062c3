// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package com.google.android.gms.common.api.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

import apiinternal.RemoteCall;
import feature.Feature;

/** A remote call to run against a connected client. */
public class TaskApiCall {
    private final RemoteCall call;

    private TaskApiCall(RemoteCall call) {
        this.call = call;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void execute(Object client, TaskCompletionSource source) {
        call.accept(client, source);
    }

    public static class Builder {
        private RemoteCall call;

        /**
         * Ignored here, unlike Play services, which checks these features.
         */
        public Builder setFeatures(Feature... features) {
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean autoResolve) {
            return this;
        }

        public Builder run(RemoteCall call) {
            this.call = call;
            return this;
        }

        public TaskApiCall build() {
            return new TaskApiCall(call);
        }
    }
}
