/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * An iterator that stops with a ScmiException when its thread is interrupted.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

public abstract class AbstractInterruptibleIterator<T> implements IDisposableIterator<T> {

    public final boolean hasNext() throws ScmiException {
        if (Thread.currentThread().isInterrupted()) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "The request was interrupted.");
        }
        return hasNextImpl();
    }

    protected abstract boolean hasNextImpl() throws ScmiException;
}
