package com.fentario.mbattlesblack.android.free;

public final class R {
	private R() {
	}

	public static final class mipmap {
		public static int adaptive_background = 0x7F080000;
		public static int adaptive_icon = 0x7F080001;
		public static int icon = 0x7F080002;
		public static int round_icon = 0x7F080003;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 0x7F0A0000;

		private string() {
		}
	}

	public static final class xml {
		public static int backup = 0x7F0D0000;

		private xml() {
		}
	}
}
