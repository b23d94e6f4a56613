package com.example.remotett;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
