/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * An iterator over a list, with nothing to dispose.
 */
package net.ralrolin.scmi;

import java.util.Iterator;
import java.util.List;

public class DisposableArrayIterator<T> implements IDisposableIterator<T> {
    private final Iterator<T> _iterator;

    public DisposableArrayIterator(List<T> list) {
        _iterator = list.iterator();
    }

    public boolean hasNext() {
        return _iterator.hasNext();
    }

    public T next() {
        return _iterator.next();
    }

    public void dispose() {
    }
}
