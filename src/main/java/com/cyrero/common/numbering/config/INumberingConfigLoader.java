package com.cyrero.common.numbering.config;

import java.util.PropertyResourceBundle;

/**
 * Implementations decide where the file is found; callers pass only the prefix.
 */
public interface INumberingConfigLoader {
	/**
	 * Build and load a PropertyResourceBundle from the prefix name.
	 * 
	 * @param name
	 *            prefix of the filename (file name should have the following
	 *            default format : prefixname+extension())
	 * @return The built PropertyResourceBundle
	 */
	public PropertyResourceBundle getPropertyResourceBundle(String name);
}
