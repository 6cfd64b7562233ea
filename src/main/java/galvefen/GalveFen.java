/*
 * Renders a stereo anaglyph on screen by driving two off-screen Canvas3Ds, one per eye, which
 * share this canvas's view platform and environment. Once they exist, a right-eye frame is stored
 * through setImage2, and each left-eye frame through setImage1 is merged pixel by pixel with the
 * last stored right frame into a new ARGB image. That image is published through a volatile field,
 * and paint draws it over this canvas's own frame. While anaglyph rendering runs, this canvas's
 * renderer is stopped, and a timer resizes the eye buffers whenever this canvas's size changes.
 * setStereoMode creates the eye canvases on the first switch to ANAGLYPH and starts or stops them.
 */
package galvefen;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Timer;
import java.util.TimerTask;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.Screen3D;
import javax.media.j3d.View;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

/**
 * Creates on-screen Canvas3D which serves to register user input event and
 * paints it and off-screen buffer which is used to take snapshot of the
 * Canvas3D.
 */
public class GalveFen extends Canvas3D {

    private static final long serialVersionUID = 1L;

    // pixels of image1 (left eye)
    private int[] intBufferImage1;
    // pixels of image2 (right eye)
    private int[] intBufferImage2;
    // merged image1 and image2 to anaglyph image, set on the renderer thread and painted on the
    // UI thread
    private volatile BufferedImage mergedImage;

    /**
     * Only ANAGLYPH makes setImage1 fill the merged image; in any other mode each published frame
     * stays fully transparent.
     */
    private StereoMode stereoMode;

    /**
     * Picks the per-pixel filter in setImage1 and defaults to gray in the constructor; a change
     * takes effect with the next left frame.
     */
    private AnaglyphMode anaglyphMode;

    /**
     * Container that receives the eye canvases; its width and height give their first buffer size.
     */
    private JComponent parent;

    /**
     * Kept for the eye canvases: once this canvas is in a window, getGraphicsConfiguration returns
     * the window's, which Java 3D refuses for a new Canvas3D.
     */
    private GraphicsConfiguration graphicsConf;

    /**
     * Left-eye off-screen canvas, null until the first switch to ANAGLYPH and again after close.
     */
    private OffScreenCanvas3D canvas3DOfflineImage1;

    private OffScreenCanvas3D canvas3DOfflineImage2;

    /**
     * The red, green and blue weights sum to 1.0, so a weighted gray of 8-bit channels stays
     * within 0..255; for example, white (255,255,255) gives 255.
     */
    private double red = 0.299;

    private double green = 0.587;

    private double blue = 0.114;

    /**
     * Remembered so that eye views created later get the same policy as this canvas's view.
     */
    private int transparencySort;

    /**
     * Starts at 0x0 so the first timer tick with a non-empty size resizes both eye buffers.
     */
    private Dimension oldSize = new Dimension(0, 0);

    /**
     * Created anew by each startRendering and cancelled by stopRendering and close.
     */
    private Timer refreshSizeTimer;

    /**
     * Creates on-screen GalveFen with stereo mode off.
     * 
     * @param graphicsConf
     *            the graphicsConfiguration used for the construction
     * @param parent
     *            Swing component which is used as parent for aplets and frames
     */
    public GalveFen(GraphicsConfiguration graphicsConf, JComponent parent) {
        // The false argument makes this an on-screen canvas; only the eye canvases render off
        // screen.
        super(graphicsConf, false);

        this.parent = parent;

        this.graphicsConf = graphicsConf;

        this.stereoMode = StereoMode.OFF;

        this.anaglyphMode = AnaglyphMode.GRAY_ANAGLYPHS;
    }

    /**
     * Creates the left and right eye off-screen Canvas3Ds with their own views
     * and adds them to the parent.
     */
    private void initializeAnaglyphRendering() {

        // Each eye canvas is given a monoscopic view policy, which its postSwap uses to decide
        // whether to call setImage1 or setImage2.
        canvas3DOfflineImage1 = new OffScreenCanvas3D(graphicsConf, View.LEFT_EYE_VIEW);

        canvas3DOfflineImage2 = new OffScreenCanvas3D(graphicsConf, View.RIGHT_EYE_VIEW);

        // Both eye views share this canvas's environment and view platform, so any platform
        // movement reaches both eyes. Each has a physical body of its own with this canvas's eye
        // positions, since Java 3D clears a shared body's change at the first view that reads it;
        // setStereoProperties sets all three bodies.
        View viewLeft = new View();
        View viewRight = new View();

        Point3d leftEye = new Point3d();
        Point3d rightEye = new Point3d();
        getView().getPhysicalBody().getLeftEyePosition(leftEye);
        getView().getPhysicalBody().getRightEyePosition(rightEye);

        viewLeft.setPhysicalBody(new PhysicalBody(leftEye, rightEye));
        viewLeft.setPhysicalEnvironment(getView().getPhysicalEnvironment());
        
        viewRight.setPhysicalBody(new PhysicalBody(leftEye, rightEye));
        viewRight.setPhysicalEnvironment(getView().getPhysicalEnvironment());

        canvas3DOfflineImage1.setCanvas3DOnlineRef(this);
        canvas3DOfflineImage2.setCanvas3DOnlineRef(this);

        // Sized from the parent rather than from this canvas; if the parent is not yet laid out,
        // the eye canvas falls back to a 1x1 buffer and the timer corrects it later.
        Dimension size = new Dimension(parent.getWidth(), parent.getHeight());

        canvas3DOfflineImage1.setOffScreenBuffer(size.width, size.height);
        canvas3DOfflineImage2.setOffScreenBuffer(size.width, size.height);

        viewLeft.attachViewPlatform(getView().getViewPlatform());
        viewRight.attachViewPlatform(getView().getViewPlatform());

        viewLeft.addCanvas3D(canvas3DOfflineImage1);
        viewRight.addCanvas3D(canvas3DOfflineImage2);
        
        canvas3DOfflineImage1.getView().setTransparencySortingPolicy(transparencySort);
        canvas3DOfflineImage2.getView().setTransparencySortingPolicy(transparencySort);

        // Off-screen canvases do not take screen metrics from a display, so the on-screen pixel
        // size and physical size are copied to give both eyes the same projection as this canvas.
        Screen3D s3D_On = getScreen3D();

        Screen3D s3D_OffLeft = canvas3DOfflineImage1.getScreen3D();
        Screen3D s3D_OffRight = canvas3DOfflineImage2.getScreen3D();

        s3D_OffLeft.setSize(s3D_On.getSize());
        s3D_OffRight.setSize(s3D_On.getSize());

        s3D_OffLeft.setPhysicalScreenWidth(s3D_On.getPhysicalScreenWidth());
        s3D_OffRight.setPhysicalScreenWidth(s3D_On.getPhysicalScreenWidth());
        s3D_OffLeft.setPhysicalScreenHeight(s3D_On.getPhysicalScreenHeight());
        s3D_OffRight.setPhysicalScreenHeight(s3D_On.getPhysicalScreenHeight());

        // BorderLayout keeps only the last component added to CENTER, so re-adding this canvas
        // last keeps it in the center slot while the eye canvases stay children of the parent.
        parent.remove(this);
        parent.add(canvas3DOfflineImage1, BorderLayout.CENTER);
        parent.add(canvas3DOfflineImage2, BorderLayout.CENTER);
        parent.add(this, BorderLayout.CENTER);
    }

    /**
     * Sets image1, filters it with image2 into the merged anaglyph image and
     * repaints.
     * 
     * @param image1
     *            Drawing which is rendered from the left eye point of view
     */
    protected void setImage1(BufferedImage image1) {
        int width = image1.getWidth();

        int height = image1.getHeight();

        // A new image is made for every left frame, sized from the left image, and handed to paint
        // only once merged. Any pixel the merge does not write stays 0, which is fully transparent.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // The new image's backing array is written directly by the filter methods, so no per-pixel
        // setRGB call is needed.
        int[] mergedIntBuffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        // Assumes an int-backed raster, which the TYPE_INT_ARGB buffers built by OffScreenCanvas3D
        // provide.
        intBufferImage1 = ((DataBufferInt) image1.getRaster().getDataBuffer()).getData();

        // Until the first right frame has arrived there is nothing to pair, so the transparent
        // image is published unchanged.
        if (intBufferImage1 != null && intBufferImage2 != null) {
            if (stereoMode == StereoMode.ANAGLYPH) {
                switch (anaglyphMode) {
                case REDBLUE_ANAGLYPHS:
                    redBlueAnaglyps(width, height, mergedIntBuffer);
                    break;
                case REDGREEN_ANAGLYPHS:
                    redGreenAnaglyps(width, height, mergedIntBuffer);
                    break;
                case GRAY_ANAGLYPHS:
                    grayAnaglyps(width, height, mergedIntBuffer);
                    break;
                case COLOR_ANAGLYPHS:
                    colorAnaglyps(width, height, mergedIntBuffer);
                    break;
                case HALFCOLOR_ANAGLYPHS:
                    halfColorAnaglyps(width, height, mergedIntBuffer);
                    break;
                case OPTIMIZED_ANAGLYPHS:
                    optimizedAnaglyps(width, height, mergedIntBuffer);
                default:
                    break;
                }
            }
        }

        // Published only after the merge, so paint on the UI thread never sees a half-filled
        // image.
        mergedImage = image;
        repaint();
    }

    /**
     * Sets a BufferedImage for image2
     * 
     * @param image2
     *            Drawing which is rendered from the right eye point of view
     */
    protected void setImage2(BufferedImage image2) {
        // Only stores the pixels; pairing is by arrival, so the next left frame merges with
        // whatever right frame came last.
        intBufferImage2 = ((DataBufferInt) image2.getRaster().getDataBuffer()).getData();
    }

    /**
     * Grays the left pixel into red and the right pixel into blue, leaving green at 0; for
     * example, a left pixel (200,100,50) gives 59.8+58.7+5.7 = 124.2, truncated to 124. Alpha
     * comes from the right pixel.
     */
    private void redBlueAnaglyps(int width, int height, int[] mergedIntBuffer) {
        int alpha = 0;
        int i = 0;

        int rLeft = 0;
        int gLeft = 0;
        int bLeft = 0;

        int rRight = 0;
        int gRight = 0;
        int bRight = 0;

        int newRedLeft = 0;
        int newBlueRight = 0;

        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                // While the two eye buffers differ in length, as during a resize, no pixel is
                // written and i does not advance, so the frame stays transparent.
                if (intBufferImage1.length == intBufferImage2.length) {
                    rLeft = (intBufferImage1[i] >> 16) & 0xff;
                    gLeft = (intBufferImage1[i] >> 8) & 0xff;
                    bLeft = (intBufferImage1[i]) & 0xff;
                    newRedLeft = (int) (red * rLeft + green * gLeft + blue * bLeft);

                    rRight = (intBufferImage2[i] >> 16) & 0xff;
                    gRight = (intBufferImage2[i] >> 8) & 0xff;
                    bRight = (intBufferImage2[i]) & 0xff;
                    newBlueRight = (int) (red * rRight + green * gRight + blue * bRight);

                    alpha = (intBufferImage2[i] >> 24) & 0xff;

                    mergedIntBuffer[i++] = (alpha << 24) | (newRedLeft << 16) | (newBlueRight);
                }
            }
        }
    }

    /**
     * Same as red-blue, except that the right eye's gray goes into green and blue stays 0.
     */
    private void redGreenAnaglyps(int width, int height, int[] mergedIntBuffer) {
        int alpha = 0;
        int i = 0;

        int rLeft = 0;
        int gLeft = 0;
        int bLeft = 0;

        int rRight = 0;
        int gRight = 0;
        int bRight = 0;

        int newRedLeft = 0;
        int newGreenRight = 0;

        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                if (intBufferImage1.length == intBufferImage2.length) {
                    rLeft = (intBufferImage1[i] >> 16) & 0xff;
                    gLeft = (intBufferImage1[i] >> 8) & 0xff;
                    bLeft = (intBufferImage1[i]) & 0xff;
                    newRedLeft = (int) (red * rLeft + green * gLeft + blue * bLeft);

                    rRight = (intBufferImage2[i] >> 16) & 0xff;
                    gRight = (intBufferImage2[i] >> 8) & 0xff;
                    bRight = (intBufferImage2[i]) & 0xff;
                    newGreenRight = (int) (red * rRight + green * gRight + blue * bRight);

                    alpha = (intBufferImage2[i] >> 24) & 0xff;

                    mergedIntBuffer[i++] = (alpha << 24) | (newRedLeft << 16) | (newGreenRight << 8);
                }
            }
        }
    }

    /**
     * The left eye's gray fills red and the right eye's gray fills both green and blue, so the
     * right side reads as a gray cyan.
     */
    private void grayAnaglyps(int width, int height, int[] mergedIntBuffer) {
        int alpha = 0;
        int i = 0;

        int rLeft = 0;
        int gLeft = 0;
        int bLeft = 0;

        int rRight = 0;
        int gRight = 0;
        int bRight = 0;

        int newRedLeft = 0;
        int newGreenRight = 0;
        int newBlueRight = 0;

        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                if (intBufferImage1.length == intBufferImage2.length) {
                    rLeft = (intBufferImage1[i] >> 16) & 0xff;
                    gLeft = (intBufferImage1[i] >> 8) & 0xff;
                    bLeft = (intBufferImage1[i]) & 0xff;
                    newRedLeft = (int) (red * rLeft + green * gLeft + blue * bLeft);

                    rRight = (intBufferImage2[i] >> 16) & 0xff;
                    gRight = (intBufferImage2[i] >> 8) & 0xff;
                    bRight = (intBufferImage2[i]) & 0xff;
                    newGreenRight = (int) (red * rRight + green * gRight + blue * bRight);
                    newBlueRight = (int) (red * rRight + green * gRight + blue * bRight);

                    alpha = (intBufferImage2[i] >> 24) & 0xff;
                }
                mergedIntBuffer[i++] = (alpha << 24) | (newRedLeft << 16) | (newGreenRight << 8)
                        | (newBlueRight);
            }
        }
    }

    /**
     * Takes the left pixel's red and the right pixel's green and blue unchanged, keeping full
     * color at the cost of more crosstalk.
     */
    private void colorAnaglyps(int width, int height, int[] mergedIntBuffer) {
        int alpha = 0;
        int i = 0;

        int rLeft = 0;

        int gRight = 0;
        int bRight = 0;

        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                if (intBufferImage1.length == intBufferImage2.length) {
                    rLeft = (intBufferImage1[i] >> 16) & 0xff;

                    gRight = (intBufferImage2[i] >> 8) & 0xff;
                    bRight = (intBufferImage2[i]) & 0xff;

                    alpha = (intBufferImage2[i] >> 24) & 0xff;

                    mergedIntBuffer[i++] = (alpha << 24) | (rLeft << 16) | (gRight << 8)
                            | (bRight);
                }
            }
        }
    }

    /**
     * Like full color, except that the left pixel is first grayed with the weights into red, while
     * green and blue stay the right pixel's own.
     */
    private void halfColorAnaglyps(int width, int height, int[] mergedIntBuffer) {
        int alpha = 0;

        int i = 0;

        int rLeft = 0;
        int gLeft = 0;
        int bLeft = 0;

        int gRight = 0;
        int bRight = 0;

        int newRedLeft = 0;

        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                if (intBufferImage1.length == intBufferImage2.length) {
                    rLeft = (intBufferImage1[i] >> 16) & 0xff;
                    gLeft = (intBufferImage1[i] >> 8) & 0xff;
                    bLeft = (intBufferImage1[i]) & 0xff;
                    newRedLeft = (int) (red * rLeft + green * gLeft + blue * bLeft);

                    gRight = (intBufferImage2[i] >> 8) & 0xff;
                    bRight = (intBufferImage2[i]) & 0xff;

                    alpha = (intBufferImage2[i] >> 24) & 0xff;

                    mergedIntBuffer[i++] = (alpha << 24) | (newRedLeft << 16) | (gRight << 8)
                            | (bRight);

                }
            }
        }
    }

    /**
     * Red is rebuilt from only the left pixel's green and blue, with weights that sum to 1; for
     * example, g=100 and b=200 give 83.7+32.6 = 116.3, stored as 116.
     */
    private void optimizedAnaglyps(int width, int height, int[] mergedIntBuffer) {
        int alpha = 0;

        int i = 0;

        int gLeft = 0;
        int bLeft = 0;

        int gRight = 0;
        int bRight = 0;

        int newRedLeft = 0;

        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                if (intBufferImage1.length == intBufferImage2.length) {
                    
                    gLeft = (intBufferImage1[i] >> 8) & 0xff;
                    bLeft = (intBufferImage1[i]) & 0xff;
                    newRedLeft = (int) (0.837 * gLeft + 0.163 * bLeft);

                    gRight = (intBufferImage2[i] >> 8) & 0xff;
                    bRight = (intBufferImage2[i]) & 0xff;

                    alpha = (intBufferImage2[i] >> 24) & 0xff;

                    mergedIntBuffer[i++] = (alpha << 24) | (newRedLeft << 16) | (gRight << 8)
                            | (bRight);

                }
            }
        }
    }

    /**
     * Undoes startRendering. This requires the eye canvases and the timer to exist already. The
     * last merged image is dropped so that paint no longer draws it over this canvas's own frames.
     */
    private void stopRendering() {
        // Restarts this canvas's own renderer first, so the scene keeps showing while the eye
        // canvases stop.
        startRenderer();
        canvas3DOfflineImage1.stopOffScreenRendering();
        canvas3DOfflineImage2.stopOffScreenRendering();
        mergedImage = null;
        refreshSizeTimer.cancel();
    }

    private void startRendering() {
        // This canvas stops drawing the scene itself; from now on its picture is only the merged
        // image that paint draws.
        stopRenderer();
        canvas3DOfflineImage1.startOffScreenRendering();
        canvas3DOfflineImage2.startOffScreenRendering();
        // Runs on the timer's own thread, starting after 100 ms and repeating every 100 ms, and
        // polls this canvas's size because no resize listener is used.
        refreshSizeTimer = new Timer("Refresh AnaglyphCanvas Size");
        refreshSizeTimer.schedule(new TimerTask() {

            public void run() {
                Dimension size = getSize();
                 
                if (size != null && oldSize != null) {
                    if (size.getWidth() != oldSize.getWidth() || size.getHeight() != oldSize.getHeight()) {
                        canvas3DOfflineImage1.setOffScreenBuffer(size.width, size.height);
                        canvas3DOfflineImage2.setOffScreenBuffer(size.width, size.height);
                        // getSize returns a new Dimension, so keeping it does not alias this
                        // canvas's own state.
                        oldSize = size;
                    }
                }
            }
        }, 100, 100);
    }

    public void setAnaglyphMode(AnaglyphMode anaglyphMode) {
        this.anaglyphMode = anaglyphMode;
    }

    public AnaglyphMode getAnaglyphMode() {
        return anaglyphMode;
    }

    /**
     * The new mode is stored before the switch, so setImage1 stops or starts merging at once, even
     * when no renderer is toggled.
     */
    public void setStereoMode(StereoMode stereoMode) {
        this.stereoMode = stereoMode;

        switch (stereoMode) {
        case ANAGLYPH:
            if (canvas3DOfflineImage1 == null) {
                // The eye canvases are built once and reused on later switches to ANAGLYPH.
                initializeAnaglyphRendering();
            }
            // A running renderer here means anaglyph rendering is not active yet, so a repeated
            // ANAGLYPH call does not start a second timer.
            if (isRendererRunning()) {
                startRendering();
            }
            break;
        case SHUTTER_GLASSES:
            // A stopped renderer on this canvas marks anaglyph rendering as active, so only then
            // is it undone.
            if (!isRendererRunning())
                stopRendering();
            break;
        case POLARIZED:
            if (!isRendererRunning())
                stopRendering();
            break;
        case OFF:
            if (!isRendererRunning())
                stopRendering();
            break;
        default:
            break;
        }
    }

    public StereoMode getStereoMode() {
        return stereoMode;
    }

    public void setStereoProperties(double eyeDistance, boolean switchEyes) {
        // eyeDistance is divided by 5000 to give each eye's offset from the center; for example,
        // 325 gives 0.065, placing the left eye at x = -0.065 and the right at x = +0.065, and
        // switchEyes swaps the signs.
        double switchValue = (switchEyes ? -1 : 1) * (eyeDistance / 5000.0);

        // Sets all three physical bodies because each view owns its own; eye canvases that are
        // still null before anaglyph setup are skipped.
        for (Canvas3D canvas : new Canvas3D[] { this, canvas3DOfflineImage1, canvas3DOfflineImage2 }) {
            if (canvas != null) {
                PhysicalBody body = canvas.getView().getPhysicalBody();
                body.setLeftEyePosition(new Point3d(-switchValue, 0.0, 0.0));
                body.setRightEyePosition(new Point3d(switchValue, 0.0, 0.0));
            }
        }
    }

    /**
     * Calls paint directly instead of the default update, skipping the background clear that would
     * flash between frames.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Paints anaglyph BufferedImage to this Canvas3D
     */
    public void paint(Graphics g) {
        
        // The canvas is painted first so that the merged image, when present, is drawn on top of
        // it.
        super.paint(g);
        
        // mergedImage is read twice; a stopRendering on another thread between the check and the
        // draw could pass null to drawImage, which draws nothing.
        if (mergedImage != null && isEnabled()) {
            g.drawImage(mergedImage, 0, 0, null);
        }
    }

    public void setTheParent(JComponent parent) {
        this.parent = parent;
    }
    
    /**
     * Only this canvas's view is changed here; eye views created afterwards get the stored value
     * in initializeAnaglyphRendering, but existing ones keep their old policy.
     */
    public void setTransparencySortingPolicy(int transparencySortingPolicy) {
        getView().setTransparencySortingPolicy(transparencySortingPolicy);
        transparencySort = transparencySortingPolicy;
    }

    /**
     * Can be called before anaglyph rendering was ever set up, since the eye canvases and timer
     * are null-checked; afterwards, setStereoMode would rebuild the eye canvases on ANAGLYPH.
     */
    public void close() {
        intBufferImage1 = null;
        intBufferImage2 = null;
        parent = null;
        
        if (canvas3DOfflineImage1 != null)
            canvas3DOfflineImage1.close();
        canvas3DOfflineImage1 = null;
        
        if (canvas3DOfflineImage2 != null)
            canvas3DOfflineImage2.close();
        canvas3DOfflineImage2 = null;
        
        if (refreshSizeTimer != null)
            refreshSizeTimer.cancel();
        refreshSizeTimer = null;
    }
}
