package com.sysanor.installer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int tv_background = 0x7f02000a;
        public static int tv_error = 0x7f02000b;
        public static int tv_primary = 0x7f02000c;
        public static int tv_primary_dark = 0x7f02000d;
        public static int tv_success = 0x7f02000e;
        public static int tv_surface = 0x7f02000f;
        public static int tv_surface_focused = 0x7f020010;
        public static int tv_text_primary = 0x7f020011;
        public static int tv_text_secondary = 0x7f020012;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_banner = 0x7f040000;
        public static int app_logo = 0x7f040001;
        public static int focus_card_background = 0x7f040002;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int status_panel_background = 0x7f040018;
        public static int tv_button_background = 0x7f040019;

        private drawable() {
        }
    }

    public static final class id {
        public static int appsRecyclerView = 0x7f050026;
        public static int cardRoot = 0x7f050029;
        public static int detailText = 0x7f05002b;
        public static int errorText = 0x7f05002e;
        public static int hostText = 0x7f050031;
        public static int installButton = 0x7f050035;
        public static int lastSyncText = 0x7f050039;
        public static int nameText = 0x7f05003c;
        public static int refreshButton = 0x7f050042;
        public static int statusText = 0x7f050046;
        public static int syncStateText = 0x7f050047;
        public static int titleText = 0x7f050059;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        public static int item_app = 0x7f070004;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int install_permission_message = 0x7f090009;
        public static int install_permission_title = 0x7f09000a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SysaNorInstaller = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
