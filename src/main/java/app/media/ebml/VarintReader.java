/*
 * Reads EBML-style variable-length integers, where the first byte's highest set bit gives the
 * total length in bytes. readState is 1 once the first byte is held in buffer and varintLength is
 * known; it returns to 0 after each finished or over-long read, and reset clears it for a new
 * stream.
 */
package app.media.ebml;

import java.io.IOException;

import androidx.media3.extractor.ExtractorInput;

public final class VarintReader {

    public static final long[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public final byte[] buffer;
    public int readState;
    public int varintLength;

    public VarintReader() {
        this.buffer = new byte[8];
        this.readState = 0;
        this.varintLength = 0;
    }

    /**
     * With bytes 0x40 0x05 and length 2, removing the mask gives 5, while keeping it gives 0x4005
     * = 16389.
     */
    public static long assembleVarint(byte[] bytes, int length, boolean removeLengthMask) {
        long value = bytes[0] & 255;
        if (removeLengthMask) {
            value &= ~LENGTH_MASKS[length - 1];
        }
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (bytes[i] & 255);
        }
        return value;
    }

    /**
     * Returns 1 to 8 from the position of the highest set bit, or -1 for a zero byte; for example,
     * 0x1A has its top bit at 16, giving 4.
     */
    public static int getVarintLength(int firstByte) {
        int i = 0;
        while (true) {
            if (i >= LENGTH_MASKS.length) {
                return -1;
            }
            if ((LENGTH_MASKS[i] & firstByte) != 0) {
                return i + 1;
            }
            i++;
        }
    }

    public int getLength() {
        return this.varintLength;
    }

    public long readVarint(ExtractorInput input, boolean allowEndOfInput, boolean removeLengthMask, int maxLength) throws IOException {
        if (this.readState == 0) {
            // Returns -1 when the first-byte call reports false, and -2 when the varint is longer
            // than maxLength.
            if (!input.readFully(this.buffer, 0, 1, allowEndOfInput)) {
                return -1L;
            }
            this.varintLength = getVarintLength(this.buffer[0] & 255);
            if (this.varintLength == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }
            this.readState = 1;
        }
        if (this.varintLength > maxLength) {
            this.readState = 0;
            return -2L;
        }
        int length = this.varintLength;
        if (length != 1) {
            input.readFully(this.buffer, 1, length - 1);
        }
        this.readState = 0;
        return assembleVarint(this.buffer, this.varintLength, removeLengthMask);
    }

    public void reset() {
        this.readState = 0;
        this.varintLength = 0;
    }
}
