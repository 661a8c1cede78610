package com.evbedex;

public final class R {
	public static final class string {
		public static final int app_name = 2131034135;

	public static final int link;
		public static final int linkPn;
		public static final int linkVal;
		static {
			link = app_name + 10; //2131034145
			linkPn = app_name + 11; //2131034146
			linkVal = app_name + 12; //2131034147
		}
	}
}
