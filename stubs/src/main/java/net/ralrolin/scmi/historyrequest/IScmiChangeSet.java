/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * One change set of a project's history.
 */
package net.ralrolin.scmi.historyrequest;

import java.util.List;

import net.ralrolin.scmi.ScmiFile;

public interface IScmiChangeSet {
    String getId();

    String getAuthor();

    String getComment();

    List<ScmiFile> getFiles();
}
