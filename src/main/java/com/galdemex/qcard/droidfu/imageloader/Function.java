package com.galdemex.qcard.droidfu.imageloader;

/**
 * A transformation from F to T. Redeclaring equals adds no requirement beyond Object's.
 */
public interface Function<F, T> {

	  /**
	   * @param from the input value
	   * @return the transformed output value
	   */
	  T apply(F from);

	  /**
	   * Returns {@code true} if another object is a function that behaves exactly
	   * the same as this one.
	   */
	  @Override 
	  boolean equals(Object object);
}
