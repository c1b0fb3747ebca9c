/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The files of a project as the last saved files request left them: path and revision.
 */
package net.ralrolin.scmi.filesrequest;

import java.util.Set;

public interface IFilesRequestState {
    /**
     * Forgets all files, the saved ones too.
     */
    void clear();

    /**
     * Drops what changed since the last save.
     */
    void rollback();

    void saveCheckpoint();

    Set<String> getPaths();

    /**
     * @return the revision of the path, or null if the state does not hold it
     */
    String getRevision(String path);

    void setRevision(String path, String revision);

    void remove(String path);
}
