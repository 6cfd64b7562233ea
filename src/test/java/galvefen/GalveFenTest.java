/*
 * Runs GalveFen in a real 320 × 240 window with a SimpleUniverse and checks what it draws by
 * capturing the screen, polling for up to ten seconds until a predicate over the captured pixels
 * holds. Each test calls show to build the canvas, then switches stereo modes, anaglyph modes and
 * eye settings. Some tests stop the eye frames with close, feed images through setImage1 and
 * setImage2 directly, and read what paint draws into an image. closeWindow runs after every test,
 * disposing the frame before closing the canvas and cleaning up the universe.
 */
package galvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * GalveFen used as a host program uses it: a real window and a SimpleUniverse on a GalveFen, read
 * back from the screen.
 */
public class GalveFenTest {

    private JFrame frame;
    private JPanel panel;
    /**
     * Stays null until show runs, which lets closeWindow skip tests such as modeTexts that make no
     * canvas.
     */
    private GalveFen canvas;
    private SimpleUniverse universe;

    @Before
    public void makeWindow() {
        panel = new JPanel(new BorderLayout());
        frame = new JFrame("GalveFenTest");
        frame.add(panel);
        frame.setSize(320, 240);
    }

    /** Puts a GalveFen, made with the given parent, into the window with a still cube. */
    private void show(JComponent constructedParent) {
        // The parent given to the constructor can differ from the panel the canvas is added to;
        // eyeCanvasesGoIntoTheParentSetLater passes a panel outside the window.
        canvas = new GalveFen(SimpleUniverse.getPreferredConfiguration(), constructedParent);
        panel.add(canvas, BorderLayout.CENTER);
        universe = new SimpleUniverse(canvas);
        universe.getViewingPlatform().setNominalViewingTransform();
        universe.addBranchGraph(scene());
        frame.setVisible(true);
    }

    @After
    public void closeWindow() {
        // Before cleanup: once the universe is gone, Canvas3D.removeNotify can wait forever for a
        // running renderer to stop.
        frame.dispose();
        if (canvas != null) {
            canvas.close();
            universe.cleanup();
        }
    }

    /**
     * A turned cube that stands still, so both eyes see the same picture, beside an empty group
     * that turns, so Java 3D keeps drawing frames.
     */
    private static BranchGroup scene() {
        BranchGroup scene = new BranchGroup();
        Transform3D turn = new Transform3D();
        turn.rotX(0.5);
        Transform3D turnY = new Transform3D();
        turnY.rotY(0.6);
        // mul sets turn to turn × turnY, so the cube is turned 0.6 rad about Y and then 0.5 rad
        // about X.
        turn.mul(turnY);
        TransformGroup cube = new TransformGroup(turn);
        cube.addChild(new ColorCube(0.4));
        scene.addChild(cube);
        TransformGroup spin = new TransformGroup();
        spin.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        RotationInterpolator rotator = new RotationInterpolator(new Alpha(-1, 4000), spin);
        // The default sphere, radius 1 at the origin, must meet the view's activation region, or
        // the interpolator never runs and no new frames are drawn.
        rotator.setSchedulingBounds(new BoundingSphere());
        spin.addChild(rotator);
        scene.addChild(spin);
        return scene;
    }

    private int[] screen() throws Exception {
        // Uses the canvas's on-screen rectangle so that only its pixels are captured; getRGB
        // returns them row by row as ARGB ints, with one width per row.
        Rectangle area = new Rectangle(canvas.getLocationOnScreen(), canvas.getSize());
        return new Robot().createScreenCapture(area).getRGB(0, 0, area.width, area.height, null, 0,
                area.width);
    }

    private static int red(int p) {
        // For 0xff9d1212 this gives 0x9d, which is 157; green and blue take the next two bytes
        // down, 0x12, which is 18 each.
        return (p >> 16) & 0xff;
    }

    private static int green(int p) {
        return (p >> 8) & 0xff;
    }

    private static int blue(int p) {
        return p & 0xff;
    }

    /** True when the cube is drawn on the black background and every pixel passes. */
    private static Predicate<int[]> drawnAndAll(IntPredicate pixel) {
        return pixels -> {
            int black = 0;
            for (int p : pixels) {
                if (!pixel.test(p))
                    return false;
                if ((p & 0xffffff) == 0)
                    black++;
            }
            // Needing over 1000 of each stops a blank canvas from passing, since an all-black
            // screen also meets NO_GREEN.
            return black > 1000 && pixels.length - black > 1000;
        };
    }

    private static Predicate<int[]> any(IntPredicate pixel) {
        return pixels -> {
            for (int p : pixels) {
                if (pixel.test(p))
                    return true;
            }
            return false;
        };
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Polls until the check holds, for at most ten seconds. */
    private static void waitFor(String what, Check check) throws Exception {
        // Gives roughly a hundred polls 100 ms apart; a check that throws ends the wait at once
        // with that exception.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            if (check.holds())
                return;
            Thread.sleep(100);
        }
        fail("never saw " + what);
    }

    private void waitForScreen(String what, Predicate<int[]> test) throws Exception {
        waitFor("the screen show " + what, () -> test.test(screen()));
    }

    private List<OffScreenCanvas3D> eyes(JComponent parent) {
        List<OffScreenCanvas3D> eyes = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (c instanceof OffScreenCanvas3D)
                eyes.add((OffScreenCanvas3D) c);
        }
        // Exactly two eye canvases must be among the parent's children, one for each eye.
        assertEquals(2, eyes.size());
        return eyes;
    }

    /**
     * Every pixel of a red-blue anaglyph must meet this in these tests.
     */
    private static final IntPredicate NO_GREEN = p -> green(p) == 0;

    @Test
    public void stereoOffShowsTheScene() throws Exception {
        show(panel);
        waitForScreen("the cube's own colours", any(p -> green(p) > 200));
    }

    @Test
    public void anaglyphPaintsTheMergedEyes() throws Exception {
        show(panel);
        canvas.setAnaglyphMode(AnaglyphMode.REDBLUE_ANAGLYPHS);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        waitForScreen("a red-blue anaglyph", drawnAndAll(NO_GREEN));
    }

    @Test
    public void eyeDistanceReachesBothEyes() throws Exception {
        show(panel);
        canvas.setAnaglyphMode(AnaglyphMode.GRAY_ANAGLYPHS);
        // With eye distance 0 both eyes see the same picture, so the gray merge gives every pixel
        // equal red, green and blue. A distance of 300 parts the eyes enough for some pixel to
        // differ, and 300 with the swap flag must part them too.
        canvas.setStereoProperties(0, false);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        IntPredicate same = p -> red(p) == green(p) && green(p) == blue(p);
        waitForScreen("equal eyes", drawnAndAll(same));
        canvas.setStereoProperties(300, false);
        waitForScreen("parted eyes", any(same.negate()));
        canvas.setStereoProperties(0, false);
        waitForScreen("equal eyes again", drawnAndAll(same));
        canvas.setStereoProperties(300, true);
        waitForScreen("swapped eyes", any(same.negate()));
    }

    @Test
    public void anaglyphModeChoosesTheMerge() throws Exception {
        show(panel);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        canvas.setAnaglyphMode(AnaglyphMode.REDGREEN_ANAGLYPHS);
        assertSame(AnaglyphMode.REDGREEN_ANAGLYPHS, canvas.getAnaglyphMode());
        // The anaglyph mode changes after anaglyph stereo is already on, so the red-green merge
        // must take effect on a running anaglyph.
        waitForScreen("a red-green anaglyph", drawnAndAll(p -> blue(p) == 0));
    }

    /** A known pair: left (255, 100, 200) with alpha 0, right (10, 20, 30) opaque. */
    private static final int LEFT = 0x00ff64c8;
    private static final int RIGHT = 0xff0a141e;

    /** Each rule on the known pair. */
    @Test
    public void mergeRules() {
        show(panel);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        // Stops the eyes' frames, leaving ANAGLYPH chosen and no right image.
        canvas.close();
        canvas.setImage1(filled(LEFT));
        assertEquals("no right image yet", 0, painted());

        // Gray values: left (int)(0.299*255 + 0.587*100 + 0.114*200) = 157, right 18.
        int[][] expected = { { 157, 0, 18 }, { 157, 18, 0 }, { 157, 18, 18 }, { 255, 20, 30 },
                { 157, 20, 30 }, { 116, 20, 30 } };
        for (AnaglyphMode mode : AnaglyphMode.values()) {
            canvas.setAnaglyphMode(mode);
            // The right image is set before each left one, because a left image with no right
            // image painted nothing in the check above.
            canvas.setImage2(filled(RIGHT));
            canvas.setImage1(filled(LEFT));
            int[] rgb = expected[mode.ordinal()];
            // The result is always expected opaque, even though LEFT has alpha 0.
            assertEquals(mode.getStringText(), 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2],
                    painted());
        }
    }

    /** Wide enough that a merge takes long enough for a paint to meet it. */
    private static final int SIZE = 500;

    private static BufferedImage filled(int argb) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[SIZE * SIZE];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, SIZE, SIZE, pixels, 0, SIZE);
        return image;
    }

    /** What paint draws on a transparent image, at the last pixel that a merge writes. */
    private int painted() {
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics g = out.getGraphics();
        canvas.paint(g);
        g.dispose();
        // A paint that draws nothing leaves transparent 0 here, which is what the "no right image
        // yet" check expects.
        return out.getRGB(SIZE - 1, SIZE - 1);
    }

    /** Left frames that arrive while paint runs on another thread are painted only when merged. */
    @Test
    public void paintMeetsOnlyWholeMerges() throws Exception {
        show(panel);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        canvas.close();
        canvas.setImage2(filled(RIGHT));
        BufferedImage left = filled(LEFT);
        canvas.setImage1(left);
        // Hands in the same left image as fast as it can until interrupted, so merges keep running
        // while paint is called.
        Thread frames = new Thread(() -> {
            while (!Thread.interrupted())
                canvas.setImage1(left);
        });
        frames.start();
        try {
            // The gray merge of the known pair, (157, 18, 18), never a transparent 0.
            for (int n = 0; n < 200; n++)
                assertEquals(0xff9d1212, painted());
        } finally {
            // The feeder thread is stopped and joined before closeWindow closes the canvas under
            // it.
            frames.interrupt();
            frames.join();
        }
    }

    @Test
    public void modeTexts() {
        // getValue ignores letter case, and it returns null both for an unknown text and for null.
        assertSame(AnaglyphMode.HALFCOLOR_ANAGLYPHS, AnaglyphMode.getValue("Half-COLOR"));
        assertNull(AnaglyphMode.getValue("blue-red"));
        assertNull(AnaglyphMode.getValue(null));
        assertEquals("Anaglyph on", StereoMode.ANAGLYPH.getStringText());
    }

    @Test
    public void otherModesHandRenderingBack() throws Exception {
        show(panel);
        canvas.setAnaglyphMode(AnaglyphMode.REDBLUE_ANAGLYPHS);
        for (StereoMode mode : new StereoMode[] { StereoMode.OFF, StereoMode.POLARIZED,
                StereoMode.SHUTTER_GLASSES }) {
            // Anaglyph is switched on again in each round, so every other mode is reached from
            // anaglyph.
            canvas.setStereoMode(StereoMode.ANAGLYPH);
            waitForScreen("a red-blue anaglyph", drawnAndAll(NO_GREEN));
            canvas.setStereoMode(mode);
            // After anaglyph is left, the GalveFen's own renderer must be running and both eye
            // renderers must be stopped.
            assertTrue(canvas.isRendererRunning());
            for (OffScreenCanvas3D eye : eyes(panel))
                assertFalse(eye.isRendererRunning());
            waitForScreen("the cube's own colours after " + mode, any(p -> green(p) > 200));
        }
    }

    @Test
    public void eyeBuffersFollowTheSize() throws Exception {
        show(panel);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        frame.setSize(400, 300);
        frame.validate();
        waitFor("the eye buffers follow the canvas", () -> {
            // A width above the first 320 shows that the resize reached the canvas; the whole
            // check is polled because the buffers need not follow at once.
            boolean followed = canvas.getWidth() > 320;
            for (OffScreenCanvas3D eye : eyes(panel))
                followed &= eye.getOffScreenBuffer().getWidth() == canvas.getWidth()
                        && eye.getOffScreenBuffer().getHeight() == canvas.getHeight();
            return followed;
        });
    }

    @Test
    public void transparencySortingReachesLaterEyeViews() {
        show(panel);
        // The policy is set before anaglyph is switched on, and both the main view and each eye
        // view must carry it afterwards.
        canvas.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        assertEquals(View.TRANSPARENCY_SORT_GEOMETRY, canvas.getView().getTransparencySortingPolicy());
        for (OffScreenCanvas3D eye : eyes(panel))
            assertEquals(View.TRANSPARENCY_SORT_GEOMETRY, eye.getView().getTransparencySortingPolicy());
    }

    @Test
    public void eyeCanvasesGoIntoTheParentSetLater() throws Exception {
        show(new JPanel());
        // The canvas was made with a panel outside the window, so setTheParent must change where
        // the eyes go; eyes(panel) asserts that both end up in the window's panel.
        canvas.setTheParent(panel);
        canvas.setAnaglyphMode(AnaglyphMode.REDBLUE_ANAGLYPHS);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        eyes(panel);
        waitForScreen("a red-blue anaglyph", drawnAndAll(NO_GREEN));
    }

    @Test
    public void closeStopsEyesAndTimer() throws Exception {
        // close must not fail on a GalveFen that was never shown or switched to stereo.
        new GalveFen(SimpleUniverse.getPreferredConfiguration(), new JPanel()).close();
        show(panel);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
        List<OffScreenCanvas3D> eyes = eyes(panel);
        canvas.close();
        // A second close must not throw.
        canvas.close();
        for (OffScreenCanvas3D eye : eyes)
            assertFalse(eye.isRendererRunning());
        // Passes once no live thread has exactly this name, because names are compared with equals
        // and not by prefix.
        waitFor("the size timer stop", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("Refresh AnaglyphCanvas Size")));
    }
}
