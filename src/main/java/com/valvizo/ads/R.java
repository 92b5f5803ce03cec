package com.valvizo.ads;

public final class R {
    private R() {}

    public static final class string {
        public static final int action_settings=0x7f0d0026;
        public static final int app_name=0x7f0d0029;
        public static final int hello_world=0x7f0d0058;
        public static final int ads_server=0x7f0d0027;
        public static final int ads_server_feedback=0x7f0d0028;
        private string() {}
    }

    public static final class drawable  {
        public static final int loader=0x7f080080;
        public static final int ic_launcher=0x7f08007c;
        private drawable() {}
    }
    
    public static final class id {
    	public static final int linearLayout=0x7f09006b;
        public static final int title=0x7f0900d0;
        public static final int description=0x7f09003d;
        public static final int imageView1=0x7f090061;
        public static final int action_settings=0x7f090018;
        public static final int adView=0x7f09001c;
        private id() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f07004a;
        public static final int activity_vertical_margin=0x7f07004b;
        private dimen() {}
    }

    public static final class layout {
        public static final int activity_main_ban=0x7f0b001f;
        public static final int admob_ban=0x7f0b0023;
        private layout() {}
    }
    
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0006;
        public static final int AppTheme=0x7f0e0007;
        private style() {}
    }
    
    public static final class menu {
        public static final int main=0x7f0c0002;
        private menu() {}
    }
    }
