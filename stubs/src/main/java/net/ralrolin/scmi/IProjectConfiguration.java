/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The settings of one project.
 */
package net.ralrolin.scmi;

public interface IProjectConfiguration extends IConfiguration {
}
