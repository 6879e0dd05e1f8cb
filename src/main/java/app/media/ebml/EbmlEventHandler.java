/*
 * Callbacks for EBML parsing by element ID: type and level queries, the start of a master element
 * with its content position and size and its end, typed scalar values, and binary elements handed
 * the input with their dataSize.
 */
package app.media.ebml;

import java.io.IOException;

import m8.u2_2;

import r8.l_2;

public interface EbmlEventHandler {
    void binaryElement(
            int elementId, int dataSize, l_2 input
    ) throws IOException;

    void endMasterElement( int elementId) throws u2_2;

    void floatElement( int elementId, double value) throws u2_2;

    int getElementType( int elementId);

    void integerElement( int elementId, long value) throws u2_2;

    boolean isLevel1Element( int elementId);

    void startMasterElement( int elementId, long contentPosition, long contentSize)
    throws u2_2;

    void stringElement( int elementId, String value) throws u2_2;
}
