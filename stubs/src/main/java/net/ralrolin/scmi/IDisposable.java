/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Something that holds resources until it is disposed.
 */
package net.ralrolin.scmi;

public interface IDisposable {
    void dispose();
}
