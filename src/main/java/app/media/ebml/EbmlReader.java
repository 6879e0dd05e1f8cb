/*
 * EBML parser contract: init binds the handler that readElement reports to.
 */
package app.media.ebml;

import java.io.IOException;

import androidx.media3.extractor.ExtractorInput;

public interface EbmlReader {
    void init(EbmlEventHandler eventHandler);

    boolean readElement(ExtractorInput input) throws IOException;

    void reset();
}
