/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Compares the files that its source finds with the state: yields the ADDED and UPDATED ones, then the REMOVED ones, and brings the state up to date.
 */
package net.ralrolin.scmi.filesrequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

public class ComputeChangesIterator extends AbstractInterruptibleIterator<ScmiFile> {
    private final IFilesRequestState _state;
    private final Set<String> _seen = new HashSet<String>();
    private IDisposableIterator<ScmiFile> _source;
    private Iterator<String> _removed;
    private ScmiFile _next;

    /**
     * This stand-in takes the project handler but needs nothing of it.
     */
    public ComputeChangesIterator(IProjectHandler projectHandler, IFilesRequestState state) {
        _state = state;
    }

    public void setSourceIterator(IDisposableIterator<ScmiFile> source) {
        _source = source;
    }

    protected boolean hasNextImpl() {
        while (_next == null) {
            if (_removed == null) {
                if (!_source.hasNext()) {
                    List<String> removed = new ArrayList<String>(_state.getPaths());
                    removed.removeAll(_seen);
                    _removed = removed.iterator();
                    continue;
                }
                ScmiFile file = _source.next();
                _seen.add(file.getPath());
                String revision = _state.getRevision(file.getPath());
                if (revision == null) {
                    _next = new ScmiFile(EventType.ADDED, file.getPath(), file.getRevision());
                } else if (!revision.equals(file.getRevision())) {
                    _next = new ScmiFile(EventType.UPDATED, file.getPath(), file.getRevision());
                }
                _state.setRevision(file.getPath(), file.getRevision());
            } else if (_removed.hasNext()) {
                String path = _removed.next();
                _next = new ScmiFile(EventType.REMOVED, path, _state.getRevision(path));
                _state.remove(path);
            } else {
                return false;
            }
        }
        return true;
    }

    public ScmiFile next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ScmiFile next = _next;
        _next = null;
        return next;
    }

    public void dispose() {
        ScmiUtil.safeDispose(_source);
    }
}
