package com.galdemex.qcard;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
