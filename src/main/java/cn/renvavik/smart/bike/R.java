package cn.renvavik.smart.bike;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int background = 2131165271;
        public static int launch_background = 2131165322;
        public static int splash = 2131165366;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131820818;
        public static int NormalTheme = 2131820838;

        private style() {
        }
    }
}
