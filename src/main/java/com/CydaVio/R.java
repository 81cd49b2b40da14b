package com.CydaVio;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_nc=0x7f020000;
        public static final int ic_nc_disabled=0x7f020001;
        public static final int ic_nc_enabled=0x7f020002;
        public static final int ic_nc_stopped=0x7f020003;
        public static final int icon=0x7f020004;
    }
    public static final class id {
        public static final int About=0x7f050010;
        public static final int Cancel=0x7f05000f;
        public static final int OffButton=0x7f050007;
        public static final int Respawn=0x7f05000c;
        public static final int Save=0x7f05000e;
        public static final int StatusMessage=0x7f050005;
        public static final int TextView1=0x7f050009;
        public static final int Title=0x7f050004;
        public static final int digitalClock1=0x7f050001;
        public static final int endTime=0x7f05000b;
        public static final int frameLayout1=0x7f050000;
        public static final int image=0x7f050002;
        public static final int linearLayout1=0x7f050003;
        public static final int linearLayout2=0x7f050006;
        public static final int seekBar1=0x7f05000d;
        public static final int startTime=0x7f05000a;
        public static final int toggleButton1=0x7f050008;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int notification=0x7f030001;
        public static final int preferences=0x7f030002;
    }
    public static final class string {
        public static final int About=0x7f040009;
        public static final int Cancel=0x7f040008;
        public static final int EndTitle=0x7f040004;
        public static final int OffString=0x7f040005;
        public static final int Save=0x7f040007;
        public static final int StartTitle=0x7f040003;
        public static final int app_name=0x7f040000;
        public static final int enableTime=0x7f040006;
        public static final int long_appname=0x7f04000a;
        public static final int notif_detailed=0x7f040001;
        public static final int notif_short=0x7f040002;
        public static final int te=0x7f04000b;
    }
}
