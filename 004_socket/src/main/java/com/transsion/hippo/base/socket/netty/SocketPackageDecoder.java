package com.transsion.hippo.base.socket.netty;

import com.transsion.hippo.base.socket.core.SocketPackage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.TooLongFrameException;

import java.util.List;

/**
 * Turns one frame from the length field decoder into a SocketPackage. An unknown type or a length
 * over maxLength throws, and the handler's exceptionCaught closes the channel.
 */
public class SocketPackageDecoder extends MessageToMessageDecoder<ByteBuf> {

    // 最大包长度
    private int maxLength;

    public SocketPackageDecoder(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // 包头：1字节类型 + 4字节序号 + 3字节长度
        byte type = in.readByte();
        int seq = in.readInt();
        int length = in.readUnsignedMedium();
        if (!SocketPackage.checkType(type)) {
            throw new CorruptedFrameException("unknown package type: " + type);
        }
        if (length > maxLength) {
            throw new TooLongFrameException("package length " + length + " over " + maxLength);
        }
        SocketPackage pkg = new SocketPackage(type, seq, length);
        if (length > 0) {
            pkg.getBody().writeBytes(in, length);
        }
        out.add(pkg);
    }
}
