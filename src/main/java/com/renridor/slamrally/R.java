package com.renridor.slamrally;

public final class R  {

    private R() {
    }

    public static final class drawable {

        public static int unity_static_splash = 2131165318;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131492864;

        public static int ic_launcher_background = 2131492865;

        public static int ic_launcher_foreground = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623969;

        private string() {
        }
    }

}
