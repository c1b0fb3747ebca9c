package net.ralrolin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A named filter of include and exclude patterns. Each is set as a comma-separated list of regular
 * expressions, or null for none. A name is included when no include pattern is set or one of them
 * matches it, and no exclude pattern matches it.
 */
public class IncludeExcludeFilter {
	private final String _name;
	private List<Pattern> _includePatterns = new ArrayList<Pattern>();
	private List<Pattern> _excludePatterns = new ArrayList<Pattern>();

	public IncludeExcludeFilter(String name) {
		_name = name;
	}

	public void setIncludePatterns(String patterns) {
		_includePatterns = parse(patterns);
	}

	public void setExcludePatterns(String patterns) {
		_excludePatterns = parse(patterns);
	}

	public boolean shouldBeIncluded(String name) {
		return (_includePatterns.isEmpty() || matchesAny(_includePatterns, name))
				&& !matchesAny(_excludePatterns, name);
	}

	private static boolean matchesAny(List<Pattern> patterns, String name) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	private static List<Pattern> parse(String patterns) {
		List<Pattern> result = new ArrayList<Pattern>();
		if (patterns != null) {
			for (String pattern : patterns.split(",")) {
				if (pattern.trim().length() > 0) {
					result.add(Pattern.compile(pattern.trim()));
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "IncludeExcludeFilter[" + _name + ", include=" + _includePatterns + ", exclude=" + _excludePatterns
				+ "]";
	}
}
