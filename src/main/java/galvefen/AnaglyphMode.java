package galvefen;

/**
 * Each mode's text is the key that getValue matches against.
 */
public enum AnaglyphMode {

    REDBLUE_ANAGLYPHS("red-blue"),

    REDGREEN_ANAGLYPHS("red-green"),

    GRAY_ANAGLYPHS("gray"),

    COLOR_ANAGLYPHS("full-color"),

    HALFCOLOR_ANAGLYPHS("half-color"),

    OPTIMIZED_ANAGLYPHS("optimized");

    private String stringText;

    private AnaglyphMode(String stringText) {
        this.stringText = stringText;
    }

    /**
     * Get the String representation of the AnaglyphMode.
     * @return the String representation
     */
    public String getStringText() {
        return stringText;
    }

    /**
     * Gets the AnaglyphMode object from the String representation of the AnaglyphMode.
     * @param text
     *            The String representation of the required AnaglyphMode
     * @return the AnaglyphMode
     */
    public static AnaglyphMode getValue(String text) {
        // Matching ignores case; unknown or null text returns null.
        for (AnaglyphMode a : AnaglyphMode.values()) {
            if (a.getStringText().equalsIgnoreCase(text)) {
                return a;
            }
        }
        return null;
    }
}
