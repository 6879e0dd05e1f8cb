/*
 * EBML parser contract: init binds the handler that readElement reports to.
 */
package app.media.ebml;

import java.io.IOException;

import r8.l_2;

public interface EbmlReader {
    void init(EbmlEventHandler eventHandler);

    boolean readElement(l_2 input) throws IOException;

    void reset();
}
