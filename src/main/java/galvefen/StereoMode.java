package galvefen;

/**
 * Only ANAGLYPH changes how rendering is done; the other modes hand rendering back to the
 * on-screen canvas.
 */
public enum StereoMode {

    OFF("Stereo off"),

    ANAGLYPH("Anaglyph on"),

    POLARIZED("Polarized on"),

    SHUTTER_GLASSES("Shutter Glasses");

    private String stringText;

    /**
     * Get the String representation of the StereoMode.
     * 
     * @return the String representation
     */
    public String getStringText() {
        return stringText;
    }

    /**
     * StereoMode's constructor from String text
     */
    private StereoMode(String stringText) {
        this.stringText = stringText;
    }

}
