package com.weldaza.guest;

public final class R {
    
    private R() {}
    
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        
        private drawable() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        
        private mipmap() {}
    }
    
    public static final class string {
        public static int app_name = 0x7f0d001c;
        
        private string() {}
    }
    
    public static final class style {
        public static int Theme_WeldaZa = 0x7f0e010f;
        
        private style() {}
    }
    
    public static final class xml {
        public static int file_paths = 0x7f100000;
        
        private xml() {}
    }
}
