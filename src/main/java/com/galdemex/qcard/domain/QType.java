/*
 * Marker type bounding Group's elements; it adds only Serializable.
 */
package com.galdemex.qcard.domain;

import java.io.Serializable;

public interface QType extends Serializable {
}
