package br.com.quabedex.filereader;

/**
 * Exceção gerada quando a extensão do arquivo não é suportada pela ferramenta
 * 
 */
public class UnsupportedExtensionException extends UnsupportedOperationException {

    private static final long serialVersionUID = 1L;

    /**
     * This extends UnsupportedOperationException, so it is unchecked and callers are not forced to
     * catch it.
     */
    public UnsupportedExtensionException(String msg) {
        super(msg);
    }
}
