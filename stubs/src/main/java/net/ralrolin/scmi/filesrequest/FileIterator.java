/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Yields the files of a provider that the filter accepts.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

public class FileIterator extends AbstractInterruptibleIterator<ScmiFile> {
    private final IFileFilter _fileFilter;
    private final IFileProvider _fileProvider;
    private Iterator<ScmiFile> _files;

    public FileIterator(IFileFilter fileFilter, IFileProvider fileProvider) {
        _fileFilter = fileFilter;
        _fileProvider = fileProvider;
    }

    protected boolean hasNextImpl() {
        if (_files == null) {
            List<ScmiFile> files = new ArrayList<ScmiFile>();
            try {
                for (ScmiFile file : _fileProvider.listFiles()) {
                    if (_fileFilter.accept(file.getPath())) {
                        files.add(file);
                    }
                }
            } catch (IOException e) {
                throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Could not list the files.", e);
            }
            _files = files.iterator();
        }
        return _files.hasNext();
    }

    public ScmiFile next() {
        hasNext();
        return _files.next();
    }

    public void dispose() {
    }
}
