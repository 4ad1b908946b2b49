package com.networkbench.agent.impl.data;

public interface NBSConnectionListener {
    void connected(NBSConnectionEvent event);

    void disconnected(NBSConnectionEvent event);
}
