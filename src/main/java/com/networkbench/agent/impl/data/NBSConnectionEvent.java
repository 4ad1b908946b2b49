package com.networkbench.agent.impl.data;

import java.util.EventObject;

/**
 * A connection to the collector was made (with the upload parameters it gave) or lost.
 */
public class NBSConnectionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final NBSUploadParams collectorParams;

    public NBSConnectionEvent(Object source) {
        this(source, null);
    }

    public NBSConnectionEvent(Object source, NBSUploadParams collectorParams) {
        super(source);
        this.collectorParams = collectorParams;
    }

    public NBSUploadParams getCollectorParams() {
        return collectorParams;
    }
}
