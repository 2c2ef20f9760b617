/*
 * Wraps one ByteBuffer whose single position serves both writes and reads, so a stream should be
 * used in one direction only. Writing past the capacity or reading past the end throws the
 * buffer's overflow or underflow exception.
 */
package com.lorsalix.myreader.stat;

import java.nio.ByteBuffer;

/**
 * Reads and writes binary packets in network byte order (big endian). A stream made by allocate
 * is written from its start; one made by wrap is read from its start.
 */
public class BinaryStream
{
    private ByteBuffer buffer;

    private BinaryStream(ByteBuffer buffer)
    {
        // ByteBuffer is big endian by default, which is the network byte order.
        this.buffer = buffer;
    }

    public static BinaryStream allocate(int capacity)
    {
        return new BinaryStream(ByteBuffer.allocate(capacity));
    }

    public static BinaryStream wrap(byte[] bytes)
    {
        return new BinaryStream(ByteBuffer.wrap(bytes));
    }

    public void writeByte(byte value)
    {
        buffer.put(value);
    }

    public void writeInt(int value)
    {
        buffer.putInt(value);
    }

    /**
     * A copy of length bytes of the underlying array, starting at offset.
     */
    public byte[] getBytes(int offset, int length)
    {
        byte[] ret = new byte[length];
        // Copies from the backing array regardless of position, so after writing 5 bytes
        // getBytes(0, size()) returns exactly those 5 bytes.
        System.arraycopy(buffer.array(), offset, ret, 0, length);
        return ret;
    }

    /**
     * The number of bytes written or read so far.
     */
    public int size()
    {
        // After writeByte and then writeInt this is 5.
        return buffer.position();
    }

    public void skipInt()
    {
        // Moves the read position four bytes ahead, discarding the value.
        buffer.getInt();
    }

    public long readLong()
    {
        // Reads 8 bytes, most significant byte first.
        return buffer.getLong();
    }
}
