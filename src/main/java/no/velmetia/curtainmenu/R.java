package no.velmetia.curtainmenu;

public final class R {
    public static final class string {
        public static final int action_settings=0x7f06002e;
        public static final int app_name=0x7f06004b;
        public static final int hello_world=0x7f060075;
    }
    public static final class menu {
        public static final int main=0x7f0e0000;
    }
    public static final class drawable {
        public static final int curtain_behind_shadow=0x7f020076;
        public static final int curtain_flold_shadow=0x7f020077;
        public static final int ic_launcher=0x7f02009a;
        public static final int white_fade=0x7f020102;
    }
    public static final class id {
        public static final int action_settings=0x7f0d0129;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f09000c;
        public static final int activity_vertical_margin=0x7f09002b;
    }
}
