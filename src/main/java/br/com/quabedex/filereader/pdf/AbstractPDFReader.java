/*
 * Base for PDF readers holding the source as a file, byte array or stream; each constructor sets
 * just one of them, leaving the other two null.
 */
package br.com.quabedex.filereader.pdf;

import br.com.quabedex.filereader.FileReader;

import java.io.File;
import java.io.InputStream;

public abstract class AbstractPDFReader implements FileReader {

    protected File file;
    protected byte[] bytes;
    protected InputStream inputStream;

    public AbstractPDFReader(File file) {
        this.file = file;
    }

    public AbstractPDFReader(byte[] bytes) {
        this.bytes = bytes;
    }

    public AbstractPDFReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

}
