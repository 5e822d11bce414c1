/*
 * Unchecked exception that carries a failure as its cause.
 */
package com.galdemex.qcard.droidfu.imageloader;

public class ComputationException extends RuntimeException {
	  private static final long serialVersionUID = 0L;
	  public ComputationException(Throwable cause) {
	    super(cause);
	  }
}
