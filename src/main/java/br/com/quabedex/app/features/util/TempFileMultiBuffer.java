/*
 * Receives uploaded files into temporary files, one per file name, kept in arrival order. Each
 * upload gets a fresh FileBuffer. An upload under a name already held replaces that entry and
 * deletes the previous temporary file. The no-argument getters act on the first name received, and
 * clear deletes the temporary files and empties the map so the receiver can be reused.
 */
package br.com.quabedex.app.features.util;

import com.vaadin.flow.component.upload.Receiver;
import com.vaadin.flow.component.upload.receivers.FileBuffer;
import com.vaadin.flow.component.upload.receivers.FileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TempFileMultiBuffer implements Receiver {

    private static final long serialVersionUID = 1L;
    /**
     * Keyed by file name; insertion order makes the first upload the one that the no-argument
     * getters use.
     */
    private final Map<String, FileBuffer> buffers;

    public TempFileMultiBuffer() { 
    	this.buffers = new LinkedHashMap<>();
    }

    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        FileBuffer buf = new FileBuffer();
        // put returns the buffer stored before for this name, if any, so its file can be removed.
        FileBuffer old = buffers.put(filename, buf);
        if (old != null && old.getFileData() != null) {
            File f = old.getFileData().getFile();
            if (f != null && f.exists())
                f.delete();
        }
        return buf.receiveUpload(filename, mimeType);
    }

    public Set<String> getFiles() {
        // Returns the live key view of the map, so it changes as files are received or cleared.
        return buffers.keySet();
    }
    
    public String getFileName() {
    	if(getFiles() != null && !getFiles().isEmpty())
    		return getFiles().iterator().next(); 
    	return null;
    }
    
    public InputStream getInputStream() {
    	if(getFiles() != null && !getFiles().isEmpty())
    		return getInputStream(getFiles().iterator().next()); 
    	return null;
    	
    }

    public InputStream getInputStream(String fileName) {
        // The name must be one already received; each call opens a new stream that the caller must
        // close.
        File file = getFileData(fileName).getFile();
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            // Wraps the checked exception so the method needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }
    
    public String getMimeType() {
    	if(getFiles() != null && !getFiles().isEmpty())
    		return getMimeType(getFiles().iterator().next()); 
    	return null;
    	
    }

    public String getMimeType(String fileName) {
        return buffers.get(fileName).getFileData().getMimeType();
    }


    public FileData getFileData(String fileName) {
        return buffers.get(fileName).getFileData();
    }
    
    public void clear() {
    	for(FileBuffer fb : this.buffers.values()) {
    		File f = fb.getFileData().getFile();
    		if(f!=null && f.exists())
    			f.delete();
    	}
    	// Emptying the map after deleting the files makes the no-argument getters return null
    	// afterwards.
    	this.buffers.clear();
    }
}
