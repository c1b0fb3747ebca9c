/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * An application: it makes the project handler and names the default download handler.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.downloadrequest.IDownloadHandler;

public abstract class DefaultScmiApplication {
    public abstract IProjectHandler createProjectHandler();

    public abstract Class<? extends IDownloadHandler> getDefaultDownloadHandler();
}
