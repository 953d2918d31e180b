package unnamed;

/** Holds no statics: Static's hooks for this class number have nothing to set or reset. */
public final class Config {
    /**
     * Static calls this for this class's number. It stays empty because the class has no static
     * fields to set.
     */
    public static void cinitclone() {
    }

    /**
     * Static calls this for this class's number. It stays empty because the class has no statics
     * to reset.
     */
    public static void clears() {
    }
}
