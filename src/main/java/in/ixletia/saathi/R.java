package in.ixletia.saathi;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int ic_call_audio = 2131165345;
        public static int ic_call_video_avatar = 2131165348;
        public static int ic_saathi_bell = 2131165359;
        public static int ic_saathi_notification = 2131165360;
        public static int saathi_launcher = 2131165445;
        public static int saathi_splash_branding = 2131165446;
        public static int saathi_splash_icon = 2131165447;
        public static int saathi_splash_wordmark = 2131165448;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 2131755019;
        public static int AppTheme_Starting = 2131755020;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 2131886080;
    }
}
