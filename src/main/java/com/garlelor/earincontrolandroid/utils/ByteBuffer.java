/*
 * Keeps bytes in one backing array that grows as data is appended and is shifted left as the front
 * is taken. Valid data therefore always sits at indexes 0 to size-1, and anything past size is
 * left over.
 */
package com.garlelor.earincontrolandroid.utils;

import java.util.Arrays;

/**
 * Growable byte buffer: bytes are appended at the end and taken off the front.
 */
public class ByteBuffer {

    /**
     * Starts with room for 64 bytes. Only the first size entries hold data.
     */
    private byte[] bytes = new byte[64];
    private int size = 0;

    public void append(byte[] data) {
        if (data == null) {
            return;
        }
        if (size + data.length > bytes.length) {
            // Grows to at least double the capacity, or to exactly enough for a large append. For
            // example, 60 bytes held plus 10 new on a 64-byte array gives max(128, 70) = 128.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + data.length));
        }
        System.arraycopy(data, 0, bytes, size, data.length);
        size += data.length;
    }

    public int size() {
        return size;
    }

    public byte[] getAllBytes() {
        return Arrays.copyOf(bytes, size);
    }

    /**
     * Bytes from start (inclusive) to end (exclusive).
     */
    public byte[] getBytes(int start, int end) {
        return Arrays.copyOfRange(bytes, start, end);
    }

    /**
     * Drops up to count bytes from the front.
     */
    public void skip(int count) {
        // Clamped to 0..size, so a negative count drops nothing and a count above size empties the
        // buffer.
        int skipped = Math.max(0, Math.min(count, size));
        System.arraycopy(bytes, skipped, bytes, 0, size - skipped);
        size -= skipped;
    }

    /**
     * Takes the next bytes, at most max, off the front; null once the buffer is empty.
     */
    public byte[] consumeBytes(int max) {
        if (size == 0) {
            return null;
        }
        byte[] consumed = getBytes(0, Math.min(max, size));
        skip(consumed.length);
        return consumed;
    }

    public void reset() {
        size = 0;
    }

    @Override
    public String toString() {
        return new String(bytes, 0, size);
    }
}
