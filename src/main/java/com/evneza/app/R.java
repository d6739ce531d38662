package com.evneza.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int first_runtime_installation = 0x7f090024;
        public static int runtime_page_loading = 0x7f090025;
        public static int runtime_starting = 0x7f090026;

        private string() {
        }
    }

    public static final class id {
        public static int browser_surface = 0x7f05002b;
        public static int runtime_startup_label = 0x7f050041;
        public static int runtime_startup_progress = 0x7f050042;

        private id() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int evneza_app_icon = 0x7f040013;
        public static int whale_girl_pixel_dango = 0x7f04002b;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class color {
        public static int evneza_accent = 0x7f02000f;
        public static int evneza_icon_background = 0x7f020010;
        public static int evneza_primary = 0x7f020011;
        public static int evneza_primary_dark = 0x7f020012;
        public static int original_accent = 0x7f020015;

        private color() {
        }
    }

    public static final class xml {
        public static int diagnostics_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {
        }
    }
}
