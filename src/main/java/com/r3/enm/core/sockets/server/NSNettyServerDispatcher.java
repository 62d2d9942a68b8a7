package com.r3.enm.core.sockets.server;

import com.r3.enm.core.sockets.NSSocketMessage;
import com.r3.enm.core.socketsapi.NSNettyLogger;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Handles the messages that reach a server; one instance serves every channel, so subclasses are
 * {@code @Sharable}.
 */
public abstract class NSNettyServerDispatcher<T extends NSSocketMessage<?>> extends SimpleChannelInboundHandler<T> {
    private final String name;
    private final NSNettyLogger logger;

    protected NSNettyServerDispatcher(String name, NSNettyLogger logger) {
        this.name = name;
        this.logger = logger;
    }

    public String getName() {
        return name;
    }

    public NSNettyLogger getLogger() {
        return logger;
    }

    /**
     * Sends the response to a request, under the request's id.
     */
    public void reply(ChannelHandlerContext ctx, NSSocketMessage<?> request, NSSocketMessage<?> response) {
        response.setId(request.getId());
        ctx.writeAndFlush(response);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error(name + ": closing channel after error", cause);
        ctx.close();
    }
}
