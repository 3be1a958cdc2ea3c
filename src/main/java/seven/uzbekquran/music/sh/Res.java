package seven.uzbekquran.music.sh;

/**
 * The styleables the custom views read, as aapt generates them in R.
 */
public final class Res {

    private Res() {
    }

    public static final class styleable {
        /** Index 0 is the scrim drawable (insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
