package it.computerlab.vaultichelper;

public final class R {
    private R() {}

    public static final class string {
        public static int accessibility_description = 0x7f090000;
        public static int hub_url = 0x7f090001;
        private string() {}
    }

    public static final class xml {
        public static int accessibility_config = 0x7f0c0000;
        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
}
