package com.r3.enm.core.sockets

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.codec.LengthFieldPrepender
import io.netty.handler.codec.MessageToByteEncoder
import io.netty.handler.codec.MessageToMessageDecoder
import io.netty.handler.logging.LoggingHandler
import io.netty.handler.ssl.SslContext

/**
 * Writes a message as the ordinal of its protocol constant, its id and its body; the frame
 * prepender in front adds the length.
 */
class NSSocketMessageEncoder : MessageToByteEncoder<NSSocketMessage<*>>() {
    override fun encode(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>, out: ByteBuf) {
        out.writeInt(msg.protocol.ordinal)
        out.writeInt(msg.id)
        msg.toStream(out)
    }
}

/**
 * Reads one frame back into a message of the protocol, handing its decoder exactly the body.
 */
class NSSocketMessageDecoder(private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>) : MessageToMessageDecoder<ByteBuf>() {
    override fun decode(ctx: ChannelHandlerContext, frame: ByteBuf, out: MutableList<Any>) {
        val type = frame.readInt()
        val id = frame.readInt()
        out.add(streamToProtocol(type, frame.readSlice(frame.readableBytes())).also { it.id = id })
    }
}

private const val MAX_FRAME_LENGTH = 64 * 1024 * 1024

/**
 * The pipeline both ends share: TLS if configured, logging if verbose, framing and the codec, then
 * the given dispatcher.
 */
internal fun ChannelPipeline.addSocketHandlers(sslContext: SslContext?, config: SocketConfig,
                                               streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
                                               dispatcher: io.netty.channel.ChannelHandler) {
    sslContext?.let { addLast(it.newHandler(channel().alloc())) }
    if (config.verbose) addLast(LoggingHandler())
    addLast(LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4))
    addLast(LengthFieldPrepender(4))
    addLast(NSSocketMessageDecoder(streamToProtocol))
    addLast(NSSocketMessageEncoder())
    addLast(dispatcher)
}
