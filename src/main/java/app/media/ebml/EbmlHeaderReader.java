/*
 * Checks whether an input starts with an EBML header. It scans a bounded prefix for the header ID,
 * takes the header size, then walks the child elements by ID and size, skipping each payload.
 * bytesRead counts consumed bytes across both methods, and scratch is reused for every read.
 */
package app.media.ebml;

import androidx.media3.common.util.ParsableByteArray;

import java.io.IOException;

import androidx.media3.extractor.ExtractorInput;

public final class EbmlHeaderReader {

    public int bytesRead;
    public final ParsableByteArray scratch = new ParsableByteArray(8);

    public final long readVarintValue(ExtractorInput input) throws IOException {
        input.peekFully(this.scratch.getData(), 0, 1);
        int firstByte = this.scratch.getData()[0] & 255;
        // A zero first byte has no length marker, so Long.MIN_VALUE signals an invalid varint.
        if (firstByte == 0) {
            return Long.MIN_VALUE;
        }
        int mask = 128;
        int extraBytes = 0;
        // The count of leading zero bits gives the extra byte count; for 0x42 0x86 the mask stops
        // at 0x40, extraBytes is 1 and value starts at 0x02, then (0x02 << 8) + 0x86 = 646, and
        // bytesRead grows by 2.
        while ((mask & firstByte) == 0) {
            mask >>= 1;
            extraBytes++;
        }
        int value = firstByte & (~mask);
        input.peekFully(this.scratch.getData(), 1, extraBytes);
        for (int i = 0; i < extraBytes; i++) {
            value = (this.scratch.getData()[i + 1] & 255) + (value << 8);
        }
        this.bytesRead += extraBytes + 1;
        return value;
    }

    public boolean readHeader(ExtractorInput input) throws IOException {
        long length = input.getLength();
        // A known length of 300 limits the scan to 300 bytes; an unknown length (-1) or anything
        // over 1024 limits it to 1024.
        int searchLimit = (int) (length != -1 && length <= 1024 ? length : 1024);
        input.peekFully(this.scratch.getData(), 0, 4);
        long id = this.scratch.readUnsignedInt();
        this.bytesRead = 4;
        // Scan byte by byte for the EBML header element ID 0x1A45DFA3
        while (id != 0x1A45DFA3L) {
            if (++this.bytesRead == searchLimit) {
                return false;
            }
            input.peekFully(this.scratch.getData(), 0, 1);
            id = ((id << 8) & 0xFFFFFF00L) | (this.scratch.getData()[0] & 255);
        }
        long headerSize = readVarintValue(input);
        long headerStart = this.bytesRead;
        // Fails on an invalid size, or on a header that would reach or pass the end of a
        // known-length input.
        if (headerSize == Long.MIN_VALUE || (length != -1 && headerStart + headerSize >= length)) {
            return false;
        }
        while (this.bytesRead < headerStart + headerSize) {
            if (readVarintValue(input) != Long.MIN_VALUE) {
                long elementSize = readVarintValue(input);
                if (elementSize < 0 || elementSize > Integer.MAX_VALUE) {
                    return false;
                }
                if (elementSize != 0) {
                    int skipLength = (int) elementSize;
                    input.advancePeekPosition(skipLength);
                    this.bytesRead += skipLength;
                }
            } else {
                return false;
            }
        }
        return this.bytesRead == headerStart + headerSize;
    }
}
