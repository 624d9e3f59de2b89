package com.lanbedex.app;

/**
 * 资源文件索引类（R.java），把 res 目录下的资源映射成代码中可引用的 ID 常量。
 */
@SuppressWarnings("all")
public final class R {

    private R() {} // 禁止外部 new R()

    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
        public static int icon_bg = 0x7f020005;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f040007;
        public static int ic_launcher_fg = 0x7f040008;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
