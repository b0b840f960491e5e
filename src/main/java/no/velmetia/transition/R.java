package no.velmetia.transition;

public final class R {

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f08000c;
		public static final int transition_elevation;
		static {
			transition_elevation = 0x7f080039;
		}
	}

	public static final class string {
		public static final int action_settings = 0x7f06002e;
		public static final int app_name = 0x7f06004b;
		public static final int hello_world = 0x7f060075;
	}

	public static final class integer {
		public static final int transitionViewTag;
		static {
			transitionViewTag = 0x7f070005;
		}
	}
}
