/*
 * Produces the file listing for a filesystem project as a chain of iterators. FileIterator walks
 * the project's file provider through a filter, ComputeChangesIterator compares what it sees
 * against the stored request state, and SaveChangeSetIterator records the result in the project
 * state directory, where FilesystemHistoryRequestHandler later reads it. One state object is
 * opened lazily, shared by the chain and saveCheckpoint, and closed by dispose.
 */
package net.ralrolin.scmi.filesystem;

import java.util.Date;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.filesrequest.ComputeChangesIterator;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.FileIterator;
import net.ralrolin.scmi.filesrequest.FilesystemState;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.filesrequest.IFileProvider;
import net.ralrolin.scmi.filesrequest.IFilesRequestState;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public class FilesystemFileRequestHandler extends AbstractFilesRequestHandler {
    
    private static final Logger logger = Logger.getLogger(FilesystemFileRequestHandler.class);
    
    /**
     * Opened on the first call to getFilesRequestState and closed by dispose; null before and
     * after.
     */
    private FilesystemState _filesystemState;
    private IFileProvider _fileProvider;
    private IFileFilter _fileFilter;
    
    public FilesystemFileRequestHandler(IFileProvider fileProvider, IFileFilter fileFilter) {
        _fileProvider = fileProvider;
        _fileFilter = fileFilter;
    }
    
    /**
     * Builds the default filter from the configuration; the other constructor lets a caller supply
     * its own.
     */
    public FilesystemFileRequestHandler(IConfiguration configuration, IFileProvider fileProvider) {
        this(fileProvider, new EnvironmentFileFilter(configuration));
    }

    @Override
    public IDisposableIterator<ScmiFile> createFileIterator() throws ScmiException {
        logger.info("Receiving all files after " + getLastFilesCheckpoint() + " under " 
                + getProject().getLocation());
        IFilesRequestState state = getFilesRequestState();
        // No earlier checkpoint means a first run, so the stored state is cleared before changes
        // are computed.
        if (getLastFilesCheckpoint() == null) {
            state.clear();
        }
        
        //filesystemIterator  --> ComputeChangesIterator  --> SaveChangeSetIterator
        IDisposableIterator<ScmiFile> filesystemIterator = 
                new FileIterator(_fileFilter, 
                        getFileProvider());
        state.rollback();
        ComputeChangesIterator computeChangesIterator = new ComputeChangesIterator(
                getProjectHandler(), state);
        computeChangesIterator.setSourceIterator(filesystemIterator);
        // The outermost iterator is returned, so the caller pulling files drives the whole chain.
        SaveChangeSetIterator saveChangeSetIterator = new SaveChangeSetIterator(getProjectHandler().getProjectStateDirectory());
        saveChangeSetIterator.setSourceIterator(computeChangesIterator);
        
        return saveChangeSetIterator;
    }

    @Override
    public String getCheckpoint() {
        // The checkpoint is the time of the call, formatted with the shared UTC format that
        // FilesystemHistoryRequestHandler parses back.
        return FilesystemProjectHandler.getDateFormat().format(new Date());
    }

    public void dispose() {
        if (_filesystemState != null) {
            // Nulling the field lets a later getFilesRequestState open a fresh state instead of
            // reusing a closed one.
            ScmiUtil.safeClose(_filesystemState);
            _filesystemState = null;
        }
    }

    @Override
    public IFilesRequestState getFilesRequestState() throws ScmiException {
        if (_filesystemState == null) {
            _filesystemState = new FilesystemState(getProjectHandler().getProjectStateDirectory());
        }
        return _filesystemState;
    }

    @Override
    public void saveCheckpoint() throws ScmiException {
        getFilesRequestState().saveCheckpoint();
    }

    public IFileProvider getFileProvider() {
        return _fileProvider;
    }

    public void setFileFilter(IFileFilter fileFilter) {
        // Only iterators built after this call see the new filter, because createFileIterator
        // reads the field when it builds the chain.
        _fileFilter = fileFilter;
    }

}
