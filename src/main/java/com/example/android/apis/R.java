package com.example.android.apis;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int Button01=0x7f050005;
        public static final int Button02=0x7f050002;
        public static final int Button03=0x7f050003;
        public static final int Button04=0x7f050004;
        public static final int CheckBox01=0x7f050006;
        public static final int EditText01=0x7f050000;
        public static final int EditText02=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int second=0x7f030001;
    }
    public static final class string {
        public static final int Connect=0x7f040002;
        public static final int RomAddr=0x7f040005;
        public static final int SendFile=0x7f040004;
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int study=0x7f040003;
    }
}
