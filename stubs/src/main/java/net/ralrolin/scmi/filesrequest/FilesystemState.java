/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A files request state kept as a properties file in the project's state directory.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

public class FilesystemState implements IFilesRequestState, Closeable {
    private final File _file;
    private Properties _files = new Properties();

    public FilesystemState(File stateDirectory) throws ScmiException {
        _file = new File(stateDirectory, "files.properties");
        rollback();
    }

    public void clear() {
        _files = new Properties();
        _file.delete();
    }

    public void rollback() {
        _files = new Properties();
        if (_file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(_file);
                _files.load(inputStream);
            } catch (IOException e) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not read " + _file, e);
            } finally {
                ScmiUtil.safeClose(inputStream);
            }
        }
    }

    public void saveCheckpoint() {
        _file.getParentFile().mkdirs();
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(_file);
            _files.store(outputStream, "path=revision");
        } catch (IOException e) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not write " + _file, e);
        } finally {
            ScmiUtil.safeClose(outputStream);
        }
    }

    public Set<String> getPaths() {
        return _files.stringPropertyNames();
    }

    public String getRevision(String path) {
        return _files.getProperty(path);
    }

    public void setRevision(String path, String revision) {
        _files.setProperty(path, revision);
    }

    public void remove(String path) {
        _files.remove(path);
    }

    public void close() {
    }
}
