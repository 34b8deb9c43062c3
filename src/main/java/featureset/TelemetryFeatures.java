package featureset;

import feature.Feature;

/**
 * The features of the client telemetry API.
 */
public final class TelemetryFeatures {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    /**
     * ALL must list every feature declared in this class.
     */
    public static final Feature[] ALL = {CLIENT_TELEMETRY};

    private TelemetryFeatures() {
    }
}
