package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.SocketPackage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.TooLongFrameException;

/**
 * Writes a SocketPackage as its genRaw() bytes. A package longer than maxLength fails its write
 * and is not sent.
 */
public class SocketPackageEncoder extends MessageToByteEncoder<SocketPackage> {

    // 最大包长度
    private int maxLength;

    public SocketPackageEncoder(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, SocketPackage msg, ByteBuf out) throws Exception {
        if (msg.getLength() > maxLength) {
            throw new TooLongFrameException("package length " + msg.getLength() + " over " + maxLength);
        }
        out.writeBytes(msg.genRaw());
    }
}
