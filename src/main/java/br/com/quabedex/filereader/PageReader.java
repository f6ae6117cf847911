/*
 * Text reading of a whole document, its first page, one page or a page range, plus a page count.
 */
package br.com.quabedex.filereader;

import java.io.IOException;

public interface PageReader {

    String readAllPages() throws IOException;

    String readFirstPage() throws IOException;

    String readPage(int pageNo) throws IOException;

    String readPages(int startPage, int endPage) throws IOException;

    int getPageCount();
}
