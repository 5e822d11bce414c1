/*
 * NullPointerException subtype with a message, visible only within this package.
 */
package com.galdemex.qcard.droidfu.imageloader;

class NullOutputException extends NullPointerException {

	  private static final long serialVersionUID = 0L;

	  public NullOutputException(String msg) {
	    super(msg);
	  }
}
