/*
 * Represents one wire frame: an 8-byte header holding a 1-byte type, a 4-byte sequence number and
 * a 3-byte body length, followed by a body kept in a Netty heap buffer. A caller either allocates
 * an empty body of known length and fills it, or hands over an array that is copied in. genRaw
 * then flattens the frame into one array, and release frees the buffer.
 */
package com.transsion.hippo.base.socket.core;

import com.transsion.hippo.base.socket.util.ByteHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import lombok.Data;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all four fields, including
 * the body buffer.
 */
@Data
public class SocketPackage {

    public static final byte TYPE__HANDSHAKE = 0x01;
    public static final byte TYPE__HEARTBEAT = 0x02;
    public static final byte TYPE__ACK = 0x03;// 双向
    public static final byte TYPE__KICK = 0x04;

    public static final byte TYPE__REQUEST = 0x11;
    public static final byte TYPE__RESPONSE = 0x12;
    public static final byte TYPE__NOTIFY = 0x13;
    public static final byte TYPE__PUSH = 0x14;

    public static final byte[] TYPE__ALL = new byte[] {TYPE__HANDSHAKE, TYPE__HEARTBEAT, TYPE__ACK, TYPE__KICK,
            TYPE__REQUEST, TYPE__RESPONSE, TYPE__NOTIFY, TYPE__PUSH};

    public static final byte ZERO = 0x00;

    /**
     * genRaw uses this layout: type at index 0, seq at 1 to 4, length at 5 to 7, body from 8.
     */
    public static final int HEAD_LENGTH = 1 + 4 + 3;// 1字节类型 + 4字节序号 + 3字节长度
    public static final int MAX_LENGTH = 16 * 1024 * 1024;// 最多16M

    private byte type;
    private int seq;
    private int length;
    private ByteBuf body;

    public SocketPackage(byte type, int seq, int length) {
        this.type = type;
        this.seq = seq;
        this.length = length;
        // With zero or negative length no buffer is created, so body stays null and genRaw writes
        // only the header.
        if (length > 0) {
            this.body = Unpooled.buffer(length);
        }
    }

    /**
     * 调用此处, body直接设置, 不能再调用SocketPackage.getBody().writeXXXX()了
     */
    public SocketPackage(byte type, int seq, byte[] body) {
        this.type = type;
        this.seq = seq;
        if (body != null) {
            this.length = body.length;
            this.body = Unpooled.buffer(length);
            this.body.writeBytes(body);
        } else {
            this.length = 0;
        }
    }

    /**
     * Example: a 5-byte body gives a 13-byte array. The body is copied only if exactly length
     * bytes are readable after the optional rewind; otherwise those bytes stay zero, which is why
     * the array constructor forbids further writes.
     */
    public byte[] genRaw() {
        byte[] dst = new byte[HEAD_LENGTH + length];
        dst[0] = type;
        ByteHelper.writeInt(seq, dst, 1);
        ByteHelper.writeMedium(length, dst, 5);
        if (length > 0 && body != null) {
            if (body.readableBytes() < length) {
                body.resetReaderIndex();
            }
            if (body.readableBytes() == length) {
                body.readBytes(dst, HEAD_LENGTH, length);
            }
            // Rewinding after the copy lets genRaw be called again with the same result.
            body.resetReaderIndex();
        }
        return dst;
    }

    public void release() {
        if (body != null) {
            body.release();
            // Nulling the field makes a second call a no-op.
            body = null;
        }
    }

    public static boolean checkType(byte type) {
        return ArrayUtils.contains(TYPE__ALL, type);
    }

    public static SocketPackage genHeartbeat(int seq) {
        return new SocketPackage(SocketPackage.TYPE__HEARTBEAT, seq, 0);
    }

    public static SocketPackage genAck(int seq) {
        return new SocketPackage(SocketPackage.TYPE__ACK, seq, 0);
    }

}
