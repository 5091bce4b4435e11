package belreto.github.com.colorratingbarlib;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int changeable = 2130968812;
        public static final int empty_color = 2130969128;
        public static final int half_color = 2130969338;
        public static final int progress_color = 2130969882;

        private attr() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099733;
        public static final int colorPrimary = 2131099734;
        public static final int colorPrimaryDark = 2131099735;

        private color() {
        }
    }

    public static final class string {
        public static final int app_name = 2132017181;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] ColorRatingBar = {2130968812, 2130969128, 2130969338, 2130969882};
        public static final int ColorRatingBar_changeable = 0;
        public static final int ColorRatingBar_empty_color = 1;
        public static final int ColorRatingBar_half_color = 2;
        public static final int ColorRatingBar_progress_color = 3;

        private styleable() {
        }
    }
}
