package com.dortario.superhero;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int info=0x7f020001;
        public static final int infoicon=0x7f020002;
        public static final int line=0x7f020003;
        public static final int line3=0x7f020004;
        public static final int title_bg=0x7f020005;
        public static final int title_logo=0x7f020006;
    }
    public static final class id {
        public static final int image=0x7f050000;
        public static final int text=0x7f050002;
        public static final int titie=0x7f050001;
    }
    public static final class layout {
        public static final int custom_notification=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
