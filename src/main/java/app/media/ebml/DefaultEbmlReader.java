/*
 * Reads EBML elements one at a time and reports each to the EbmlEventHandler given to init: the
 * start and end of master elements, integers, floats, strings and binary data, as typed by the
 * handler's getElementType. Elements of unknown type are skipped. An element id that is too long
 * is taken as invalid data: the reader then moves on byte by byte to the next level 1 element.
 */
package app.media.ebml;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

public final class DefaultEbmlReader implements EbmlReader {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_MASTER = 1;
    public static final int TYPE_UNSIGNED_INT = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_BINARY = 4;
    public static final int TYPE_FLOAT = 5;

    private static final int MAX_ID_BYTES = 4;
    private static final int MAX_LENGTH_BYTES = 8;

    // Open master elements, innermost first: {element id, position where its content ends}.
    private final ArrayDeque<long[]> masters = new ArrayDeque<>();
    private final VarintReader varintReader = new VarintReader();
    private final byte[] scratch = new byte[8];
    private EbmlEventHandler handler;

    @Override
    public void init(EbmlEventHandler eventHandler) {
        this.handler = eventHandler;
    }

    @Override
    public void reset() {
        masters.clear();
        varintReader.reset();
    }

    /** Reads and reports one element, or one master end; false at the end of the input. */
    @Override
    public boolean readElement(ExtractorInput input) throws IOException {
        while (true) {
            long[] master = masters.peek();
            if (master != null && input.getPosition() >= master[1]) {
                masters.pop();
                handler.endMasterElement((int) master[0]);
                return true;
            }
            long id = varintReader.readVarint(input, true, false, MAX_ID_BYTES);
            if (id == -2) {
                id = resyncToLevel1Element(input);
            }
            if (id == -1) {
                return false;
            }
            int elementId = (int) id;
            long size = varintReader.readVarint(input, false, true, MAX_LENGTH_BYTES);
            int type = handler.getElementType(elementId);
            switch (type) {
                case TYPE_MASTER:
                    long contentPosition = input.getPosition();
                    masters.push(new long[] {elementId, contentPosition + size});
                    handler.startMasterElement(elementId, contentPosition, size);
                    return true;
                case TYPE_UNSIGNED_INT:
                    if (size > 8) {
                        throw ParserException.createForMalformedContainer("Invalid integer size: " + size, null);
                    }
                    handler.integerElement(elementId, readInteger(input, (int) size));
                    return true;
                case TYPE_FLOAT:
                    if (size != 4 && size != 8) {
                        throw ParserException.createForMalformedContainer("Invalid float size: " + size, null);
                    }
                    long bits = readInteger(input, (int) size);
                    handler.floatElement(elementId, size == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits));
                    return true;
                case TYPE_STRING:
                    if (size > Integer.MAX_VALUE) {
                        throw ParserException.createForMalformedContainer("String element size: " + size, null);
                    }
                    handler.stringElement(elementId, readString(input, (int) size));
                    return true;
                case TYPE_BINARY:
                    handler.binaryElement(elementId, (int) size, input);
                    return true;
                case TYPE_UNKNOWN:
                    input.skipFully((int) size);
                    break;
                default:
                    throw ParserException.createForMalformedContainer("Invalid element type " + type, null);
            }
        }
    }

    /** Skips to the next valid id that the handler calls level 1, and reads it; -1 at the end. */
    private long resyncToLevel1Element(ExtractorInput input) throws IOException {
        input.resetPeekPosition();
        while (input.peekFully(scratch, 0, MAX_ID_BYTES, true)) {
            int length = VarintReader.getVarintLength(scratch[0] & 255);
            if (length != -1 && length <= MAX_ID_BYTES) {
                int id = (int) VarintReader.assembleVarint(scratch, length, false);
                if (handler.isLevel1Element(id)) {
                    input.skipFully(length);
                    return id;
                }
            }
            input.resetPeekPosition();
            input.skipFully(1);
        }
        return -1;
    }

    private long readInteger(ExtractorInput input, int size) throws IOException {
        input.readFully(scratch, 0, size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (scratch[i] & 255);
        }
        return value;
    }

    /** EBML strings may be padded with zero bytes, which are dropped. */
    private static String readString(ExtractorInput input, int size) throws IOException {
        byte[] bytes = new byte[size];
        input.readFully(bytes, 0, size);
        int length = size;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
