/*
 * ComputationException subtype; it only passes the given cause to the parent.
 */
package com.galdemex.qcard.droidfu.imageloader;

public class AsynchronousComputationException extends ComputationException {
	  private static final long serialVersionUID = 0L;
	  
	  public AsynchronousComputationException(Throwable e) {
	    super(e);
	  }
}
