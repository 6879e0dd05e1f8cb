/*
 * Callbacks for EBML parsing by element ID: type and level queries, the start of a master element
 * with its content position and size and its end, typed scalar values, and binary elements handed
 * the input with their dataSize.
 */
package app.media.ebml;

import java.io.IOException;

import androidx.media3.common.ParserException;

import androidx.media3.extractor.ExtractorInput;

public interface EbmlEventHandler {
    void binaryElement(
            int elementId, int dataSize, ExtractorInput input
    ) throws IOException;

    void endMasterElement( int elementId) throws ParserException;

    void floatElement( int elementId, double value) throws ParserException;

    int getElementType( int elementId);

    void integerElement( int elementId, long value) throws ParserException;

    boolean isLevel1Element( int elementId);

    void startMasterElement( int elementId, long contentPosition, long contentSize)
    throws ParserException;

    void stringElement( int elementId, String value) throws ParserException;
}
