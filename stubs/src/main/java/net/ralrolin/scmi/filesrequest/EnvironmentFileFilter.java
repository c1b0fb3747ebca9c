/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A file filter from the configuration: files.include and files.exclude, comma-separated regular expressions that a file's path must match or must not match.
 */
package net.ralrolin.scmi.filesrequest;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.utils.IncludeExcludeFilter;

public class EnvironmentFileFilter implements IFileFilter {
    private final IncludeExcludeFilter _filter = new IncludeExcludeFilter("file");

    public EnvironmentFileFilter(IConfiguration configuration) {
        _filter.setIncludePatterns(configuration.getProperty("files.include"));
        _filter.setExcludePatterns(configuration.getProperty("files.exclude"));
    }

    public boolean accept(String path) {
        return _filter.shouldBeIncluded(path);
    }
}
