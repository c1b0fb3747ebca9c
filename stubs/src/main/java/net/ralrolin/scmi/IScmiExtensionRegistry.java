/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Where plug-ins register the classes that the host creates.
 */
package net.ralrolin.scmi;

public interface IScmiExtensionRegistry {
    void registerProjectSource(Class<?> projectSourceClass);

    void registerAuthenticationHandler(Class<?> authenticationHandlerClass);
}
