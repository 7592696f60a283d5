package com.dratatro.desibeats.resources;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static final int imgpsh_fullsize_anim=0x7f080166;
	}
	public static final class xml {
		private xml() {}
		public static final int network_security_config=0x7f150008;
	}
}
