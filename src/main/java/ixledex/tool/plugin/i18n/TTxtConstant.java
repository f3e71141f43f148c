/*
 * Shared symbol strings for degree, percent and unit labels.
 */
package ixledex.tool.plugin.i18n;

public interface TTxtConstant {
	static final String DEGREE="°";
	static final String PERCENT="%";
	static final String UNIT="unit";
}
