/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * An iterator that may fail with a ScmiException and holds resources until disposed.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.exception.ScmiException;

public interface IDisposableIterator<T> extends IDisposable {
    boolean hasNext() throws ScmiException;

    T next() throws ScmiException;
}
