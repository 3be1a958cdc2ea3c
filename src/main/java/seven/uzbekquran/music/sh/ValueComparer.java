package seven.uzbekquran.music.sh;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public final class ValueComparer {

    private ValueComparer() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
