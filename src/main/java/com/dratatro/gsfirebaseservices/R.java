package com.dratatro.gsfirebaseservices;

public final class R {
	private R() {}
	public static final class color {
		private color() {}
		public final static int colorAccent=0x7f060051;
	}
	public static final class drawable {
		private drawable() {}
		public static final int ic_notification=0x7f08015a;
	}
	public static final class xml {
		private xml() {}
		public static final int network_security_config=0x7f150008;
	}
}
