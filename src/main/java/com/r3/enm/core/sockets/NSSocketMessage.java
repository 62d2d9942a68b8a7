package com.r3.enm.core.sockets;

import io.netty.buffer.ByteBuf;

/**
 * A message of one of the services' socket protocols. On the wire it is framed as its length, the
 * ordinal of its protocol constant, its id and its body; {@link #toStream} writes the body only.
 * A request that expects a reply carries the client's slot id, and the reply carries it back.
 */
public abstract class NSSocketMessage<T extends Enum<?>> {
    private final T protocol;
    private int id;
    private final boolean responds;

    protected NSSocketMessage(T protocol, int id, boolean responds) {
        this.protocol = protocol;
        this.id = id;
        this.responds = responds;
    }

    public T getProtocol() {
        return protocol;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * True when the other side answers this message.
     */
    public boolean getResponds() {
        return responds;
    }

    public abstract void toStream(ByteBuf b);
}
