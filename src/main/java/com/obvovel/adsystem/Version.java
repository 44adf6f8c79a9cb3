/*
 * Builds the version string by joining major, minor and patch with dots and appending the
 * prerelease suffix directly.
 */
package com.obvovel.adsystem;

public class Version
{
	private static final String VERSION_MAJOR = "5";
	private static final String VERSION_MINOR = "3";
	private static final String VERSION_PATCH = "1";
	private static final String VERSION_PRERELEASE = "";

	public static String GetVersion()
	{
		return VERSION_MAJOR + '.' + VERSION_MINOR + '.' + VERSION_PATCH + VERSION_PRERELEASE;
	}
}
