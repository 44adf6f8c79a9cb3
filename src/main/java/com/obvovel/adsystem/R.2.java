package com.obvovel.adsystem;

public final class R
{
	private R() {}

	@SuppressWarnings({"WeakerAccess", "HardCodedStringLiteral"})
	public static final class string
	{
		private string() {}

		public static int app_name = 0x7f0f0022;
	}

	@SuppressWarnings("UnusedDeclaration")
	public static final class mipmap
	{
		private mipmap() {}

		public static int ic_launcher = 0x7f0d0002;
	}
}
