// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.nio.charset.StandardCharsets;

/** A netty ByteBuf (wrapping another) with the var-int, var-long and UTF-8 string forms. */
public class FriendlyByteBuf extends WrappedByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, DEFAULT_MAX_STRING);
    }

    /** Writes the UTF-8 length as a var-int and the bytes; more than maxLength chars is an error. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // A string over maxLength characters throws IllegalArgumentException here, where Minecraft
        // throws netty's EncoderException; Minecraft also rejects UTF-8 bytes above three times
        // maxLength, which this stub does not check.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Failures here throw IllegalStateException, where Minecraft throws netty's
        // DecoderException.
        if (length < 0 || length > maxLength * 3) throw new IllegalStateException("String too long: " + length + " bytes");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too long (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return text;
    }
}
