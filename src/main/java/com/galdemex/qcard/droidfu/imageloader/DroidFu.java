package com.galdemex.qcard.droidfu.imageloader;

/**
 * Holds the XML namespace string for custom layout attributes.
 */
public interface DroidFu {
	  /**
	   * XML namespace used in layouts
	   */
	  public static final String XMLNS = "http://github.com/droidfu/schema";
}
