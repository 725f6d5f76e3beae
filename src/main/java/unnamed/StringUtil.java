package unnamed;

public final class StringUtil
{
    private StringUtil() {
    }

    /** Replaces every occurrence of from with to, in place. */
    public static void replaceAll(final StringBuffer sb, final String from, final String to) {
        // The next search starts after the inserted text, so replacing "a" with "aa" ends instead
        // of matching its own output.
        for (int i = sb.indexOf(from); i != -1; i = sb.indexOf(from, i + to.length())) {
            sb.replace(i, i + from.length(), to);
        }
    }

    /** Last index in [from, to) holding c, or -1. */
    public static int lastIndexOf(final String s, final char c, final int from, final int to) {
        for (int i = to - 1; i >= from; --i) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }
}
