/*
 * Plugs the filesystem backend into the default application: each project gets a new
 * FilesystemProjectHandler, and FilesystemDownloadHandler is the default class for serving
 * downloads.
 */
package net.ralrolin.scmi.filesystem;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;

public class FilesystemApplication extends DefaultScmiApplication {
    
    @Override
    public IProjectHandler createProjectHandler() {
        return new FilesystemProjectHandler();
    }

    @Override
    public Class<? extends IDownloadHandler> getDefaultDownloadHandler() {
        return FilesystemDownloadHandler.class;
    }

}
