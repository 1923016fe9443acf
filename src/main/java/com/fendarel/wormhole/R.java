package com.fendarel.wormhole;

public final class R {
    public static final class array {
        public static final int battlistArray=0x7f060005;
        public static final int cameralistArray=0x7f060003;
        public static final int clrspeedlistArray=0x7f060002;
        public static final int colorlistArray=0x7f060001;
        public static final int cyclelistArray=0x7f060000;
        public static final int nebulalistArray=0x7f060004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int nebula1=0x7f020002;
        public static final int nebula2=0x7f020003;
        public static final int objects=0x7f020004;
        public static final int settings=0x7f020005;
        public static final int thumb=0x7f020006;
        public static final int wormhole=0x7f020007;
        public static final int wpactivity=0x7f020008;
    }
    public static final class id {
        public static final int ImageView01=0x7f070000;
        public static final int TextView01=0x7f070001;
        public static final int buybutton=0x7f070002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int settings=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
        public static final int fullfeatures=0x7f050004;
        public static final int wallpaper_activitymsg=0x7f050003;
        public static final int wallpaper_settings=0x7f050002;
        public static final int wallpaper_ships_summary=0x7f050008;
        public static final int wallpaper_ships_title=0x7f050007;
        public static final int wallpaper_turbo_summary=0x7f050006;
        public static final int wallpaper_turbo_title=0x7f050005;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
        public static final int wallpapersettings=0x7f040001;
    }
}
