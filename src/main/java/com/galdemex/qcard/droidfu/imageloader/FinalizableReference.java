package com.galdemex.qcard.droidfu.imageloader;

/**
 * Implementers do their cleanup in finalizeReferent, which receives no referent.
 */
public interface FinalizableReference {
	  /**
	   * Invoked after the referent has been garbage collected.
	   */
	  void finalizeReferent();
}
