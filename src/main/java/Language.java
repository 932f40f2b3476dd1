/**
 * The string table in use. The constructor of MainCanvas loads it before any choice is made, and
 * choosing French reloads nothing, so the tables start out French.
 */
public class Language {
    /**
     * Choosing English replaces this path; French keeps the default.
     */
    public static String langPath = "/string_fr";
}
