package com.taltanex.pokersense;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 2131165285;
        public static int overlay_bg = 2131165299;
    }

    public static final class id {
        private id() {}
        public static int overlay_action = 2131230851;
        public static int overlay_equity = 2131230852;
        public static int overlay_reasoning = 2131230853;
    }

    public static final class layout {
        private layout() {}
        public static int overlay_bubble = 2131427367;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;
    }
}
