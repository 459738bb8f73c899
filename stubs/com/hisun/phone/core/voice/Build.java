// Stands in for the outside VoIP SDK's version, which the app puts in its User-Agent.
package com.hisun.phone.core.voice;

public class Build {
	public static class LIBVERSION {
		public static final String RELEASE = "1.0";
	}
}
