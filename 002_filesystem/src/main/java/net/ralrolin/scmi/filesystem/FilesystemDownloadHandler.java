/*
 * Serves a file's content for a filename and revision by reading it from the file provider of the
 * owning FilesystemProjectHandler.
 */
package net.ralrolin.scmi.filesystem;

import java.io.InputStream;

import net.ralrolin.scmi.downloadrequest.AbstractFilenameRevisionDownloadHandler;

public class FilesystemDownloadHandler extends AbstractFilenameRevisionDownloadHandler {
    
    @Override
    public FilesystemProjectHandler getProjectHandler() {
        return (FilesystemProjectHandler) super.getProjectHandler();
    }

    @Override
    protected InputStream createFileInputStream(String filename, String revision) 
            throws Exception {
        return getProjectHandler().getFileProvider().getInputStream(filename, revision);
    }
    
}
