/*
 * Reader contract joining page reading with whole-content extraction, usable in
 * try-with-resources.
 */
package br.com.quabedex.filereader;

import br.com.quabedex.commons.exception.InvalidExtensionException;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public interface FileReader extends PageReader, AutoCloseable {

    String extractContent() throws InvalidExtensionException, InvalidPasswordException, IOException;

    /**
     * Narrows AutoCloseable.close so callers need not handle a checked exception.
     */
    @Override
    void close();
}
