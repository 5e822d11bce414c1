/*
 * Holds one boolean that starts false, so a reply that leaves it out reads as false.
 */
package com.galdemex.qcard.domain;

/**
 * Whether the user follows (has collected) an ad.
 */
public class FollowStatus extends BasicType {
	private static final long serialVersionUID = 1L;
	private boolean follow;

	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}

}
