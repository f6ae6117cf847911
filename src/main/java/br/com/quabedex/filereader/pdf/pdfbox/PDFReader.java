/*
 * Extracts text from a PDF given as a file, byte array or stream, using PDFBox. The document is
 * loaded on the first read and kept until close, and a single text stripper is built once and
 * reused by every read. All reads go through readPage, which narrows the stripper to one page;
 * readPages loops over a clamped range and then, when configured, appends the text of PDF
 * attachments by temporarily pointing the document field at each one. Password and options must be
 * set before the first read to take effect.
 */
package br.com.quabedex.filereader.pdf.pdfbox;

import br.com.quabedex.commons.exception.InvalidExtensionException;
import br.com.quabedex.filereader.pdf.AbstractPDFReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

public final class PDFReader extends AbstractPDFReader {

    private static final Logger LOGGER
            = Logger.getLogger(PDFReader.class.getName());

    private static final int FIRST_PAGE = 1;

    /**
     * setOptions only adds to this set, so the defaults added by each constructor cannot be
     * removed.
     */
    private final Set<PDFStripperOptions> options = new HashSet<>();

    private final PDFReaderConfig config;

    private PDFTextStripper stripper;
    /**
     * Recreated at the start of every readPages call.
     */
    private StringBuilder readContent;

    /**
     * Null until loadDocument runs; during extractEmbeddedDocument it briefly holds an attachment
     * instead.
     */
    private PDDocument document;

    /**
     * Every constructor stores one source, adds SORT, IGNORE_BEADS, CONSIDER_EMBEDDED_FILES and
     * FORCE, then builds the config from that set.
     */
    public PDFReader(File file) {
        super(file);
        options.add(PDFStripperOptions.SORT);
        options.add(PDFStripperOptions.IGNORE_BEADS);
        options.add(PDFStripperOptions.CONSIDER_EMBEDDED_FILES);
        options.add(PDFStripperOptions.FORCE);
        this.config = new PDFReaderConfig();
        this.config.update(options);
    }

    public PDFReader(byte[] fileContent) {
        super(fileContent);
        options.add(PDFStripperOptions.SORT);
        options.add(PDFStripperOptions.IGNORE_BEADS);
        options.add(PDFStripperOptions.CONSIDER_EMBEDDED_FILES);
        options.add(PDFStripperOptions.FORCE);
        this.config = new PDFReaderConfig();
        this.config.update(options);
    }

    public PDFReader(InputStream inputStream) {
        super(inputStream);
        options.add(PDFStripperOptions.SORT);
        options.add(PDFStripperOptions.IGNORE_BEADS);
        options.add(PDFStripperOptions.CONSIDER_EMBEDDED_FILES);
        options.add(PDFStripperOptions.FORCE);
        this.config = new PDFReaderConfig();
        this.config.update(options);
    }

    /**
     * A null array is ignored; the config is recomputed from the whole accumulated set. Sort and
     * bead settings reach the stripper only when it is first built, so changing them after the
     * first read has no effect on it.
     */
    public PDFReader setOptions(PDFStripperOptions... options) {
        if (options != null) {
            this.options.addAll(Arrays.asList(options));
            this.config.update(this.options);
        }

        return this;
    }

    /**
     * The password is used only when the document is first loaded, so it must be set before any
     * read.
     */
    public PDFReader setPassword(String pdfPassword) {
        this.config.setPassword(pdfPassword);

        return this;
    }

    public PDFReader setEncoding(String encoding) {
        this.config.setEncoding(encoding);

        return this;
    }

    /**
     * A single-page read never appends attachment text, unlike readAllPages.
     */
    @Override
    public String readFirstPage() throws IOException {
        return this.readPage(FIRST_PAGE);
    }

    @Override
    public String extractContent() throws InvalidExtensionException, InvalidPasswordException, IOException {
        return this.readAllPages();
    }

    @Override
    public String readAllPages() throws IOException {
        // Integer.MAX_VALUE is cut to the page count in readPages, so a 10-page file reads pages 1
        // to 10.
        return this.readPages(FIRST_PAGE, Integer.MAX_VALUE);
    }

    @Override
    public String readPages(int startPage, int endPage) throws IOException {

        this.readContent = new StringBuilder();
        // Loaded before clamping because getPageCount reads the document field directly.
        this.loadDocument();

        if (endPage > getPageCount()) {
            endPage = getPageCount();
        }
        if (startPage < FIRST_PAGE) {
            startPage = FIRST_PAGE;
        }
        // A reversed range is swapped, not rejected: readPages(5, 2) reads pages 2 to 5.
        if (startPage > endPage) {
            int tmp = startPage;
            startPage = endPage;
            endPage = tmp;

        }

        for (int page = startPage; page <= endPage; page++) {
            readContent.append(this.readPage(page));
        }

        // Attachment text is added after the page text whatever range was requested.
        if (this.config.isConsiderEmbeddedFiles()) {
            readContent.append(this.extractEmbeddedFiles());
        }

        return readContent.toString();

    }

    @Override
    public String readPage(int pageNo) throws IOException {

        // Both loads do nothing after their first call, so repeated page reads reuse one document
        // and one stripper.
        this.loadDocument();
        this.loadStripper();

        // Without extract permission the page yields an empty string unless FORCE is set.
        if (this.document.getCurrentAccessPermission().canExtractContent() || this.config.isForce()) {
            this.stripper.setStartPage(pageNo);
            this.stripper.setEndPage(pageNo);

            try {
                return this.stripper.getText(document);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Erro na pagina: {0}", pageNo);
                return "";
            }
        }

        return "";

    }

    @Override
    public int getPageCount() {

        // Needs the document loaded first, which every read method does.
        return this.document.getNumberOfPages();
    }

    @Override
    public void close() {
        try {
            if (document != null) {
                LOGGER.info("Fechando recursos de I/O");
                document.close();
            }
        } catch (IOException ex) {
            LOGGER.severe("Erro ao fechar I/O");
        }
    }

    private void loadDocument() throws InvalidPasswordException, IOException {

        if (this.document == null) {
            // The order file, bytes, stream picks the source; the constructors leave only one of
            // them non-null.
            if (this.file != null) {
                this.document = PDDocument.load(file, config.getPassword());
            } else if (this.bytes != null) {
                this.document = PDDocument.load(bytes, config.getPassword());
            } else {
                this.document = PDDocument.load(inputStream, config.getPassword());
            }
        }

    }

    private void loadStripper() throws IOException {

        if (this.stripper == null) {
            this.stripper = new PDFTextStripper();
            this.stripper.setSortByPosition(this.config.isSort());
            this.stripper.setShouldSeparateByBeads(this.config.isSeparateBeads());
        }

    }

    /**
     * Reads this.document, so a read must have loaded it first. When the name dictionary, the
     * embedded files tree or its map is null, the result is an empty string.
     */
    public String extractEmbeddedFiles() throws IOException {

        StringBuilder documentEmbeddedContent = new StringBuilder();

        PDDocumentCatalog catalog = this.document.getDocumentCatalog();

        PDDocumentNameDictionary names = catalog.getNames();

        InputStream fis = null;
        //verificamos se a arvore do pdf contem arquivos embutidos no pdf
        try {
            if (names != null) {

                PDEmbeddedFilesNameTreeNode embeddedFiles = names.getEmbeddedFiles();
                if (embeddedFiles != null) {
                    Map<String, PDComplexFileSpecification> embeddedFileNames = embeddedFiles.getNames();
                    if (embeddedFileNames != null) {
                        for (Map.Entry<String, PDComplexFileSpecification> entry : embeddedFileNames.entrySet()) {
                            if (this.config.isDebug()) {
                                System.err.println("Processing embedded file " + entry.getKey() + ":");
                            }
                            PDComplexFileSpecification spec = entry.getValue();
                            PDEmbeddedFile embdFile = spec.getEmbeddedFile();
                            if (embdFile != null) {
                                // Attachments whose subtype is not application/pdf are skipped.
                                if ("application/pdf".equals(embdFile.getSubtype())) {
                                    if (this.config.isDebug()) {
                                        System.err.println("  is PDF (size=" + embdFile.getSize() + ")");
                                    }
                                    fis = embdFile.createInputStream();

                                    // Each attachment is loaded with no password and closed once
                                    // its text is taken; clearing fis stops the outer finally from
                                    // closing it again.
                                    try (PDDocument embeddedDoc = PDDocument.load(fis)) {
                                        String embeddedContent = this.extractEmbeddedDocument(embeddedDoc);
                                        documentEmbeddedContent.append(embeddedContent);
                                    } finally {
                                        fis.close();
                                        fis = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return documentEmbeddedContent.toString();
    }

    private String extractEmbeddedDocument(PDDocument embeddedDocument) throws IOException {

        // readPage always reads this.document, so the attachment is swapped in and the outer
        // document restored afterwards; loadDocument stays idle because the field is non-null.
        PDDocument outerDocument = this.document;
        this.document = embeddedDocument;

        StringBuilder docContent = new StringBuilder();

        for (int pgNo = FIRST_PAGE; pgNo <= embeddedDocument.getNumberOfPages(); pgNo++) {

            String read = this.readPage(pgNo);

            // Pages that failed or lacked permission come back empty and add nothing.
            if (read != null && !read.isEmpty()) {
                docContent.append(read);
            }

        }

        this.document = outerDocument;

        return docContent.toString();

    }

}
