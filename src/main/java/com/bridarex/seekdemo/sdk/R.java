package com.bridarex.seekdemo.sdk;

public final class R {
	
	public static final class string {
		public static final int app_name = 0x7f0b0013;
	}
	
	public static final class xml {
		public static final int device_filter = 0x7f0e0000;
	}
	
}
