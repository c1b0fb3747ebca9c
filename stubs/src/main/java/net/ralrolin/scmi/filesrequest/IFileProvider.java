/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Lists a project's files and opens them. A file's revision is its last-modified time.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.ScmiFile;

public interface IFileProvider extends IDisposable {
    /**
     * @return every file, with its path below the project's root ('/'-separated) and its revision
     */
    List<ScmiFile> listFiles() throws IOException;

    /**
     * @throws java.io.FileNotFoundException if there is no such file in that revision
     */
    InputStream getInputStream(String filename, String revision) throws IOException;
}
