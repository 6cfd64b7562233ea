/*
 * Reads up to three arguments as an anaglyph mode text, an eye distance and an eye-swap flag, then
 * shows a window whose panel holds a GalveFen with a SimpleUniverse and a spinning cube. Anaglyph
 * stereo is turned on with those settings only after the window is visible. A mode text that
 * getValue rejects prints the known texts and exits with status 1 before any window is made.
 */
package example;

import java.awt.BorderLayout;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;

import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.universe.SimpleUniverse;

import galvefen.AnaglyphMode;
import galvefen.GalveFen;
import galvefen.StereoMode;

/**
 * A host program's part: a window with a spinning cube on a GalveFen shown as an anaglyph.
 * Arguments: the anaglyph mode's text, the eye distance and whether to swap the eyes.
 */
public class AnaglyphExample {

    public static void main(String[] args) {
        AnaglyphMode mode = AnaglyphMode.getValue(args.length > 0 ? args[0] : "red-blue");
        if (mode == null) {
            System.err.print("Unknown anaglyph mode; use one of:");
            for (AnaglyphMode m : AnaglyphMode.values()) {
                System.err.print(" " + m.getStringText());
            }
            System.err.println();
            System.exit(1);
        }
        // Defaults to 65 when absent; a non-numeric text makes parseDouble throw
        // NumberFormatException and ends main. The third argument swaps the eyes only when it
        // reads "true" in any letter case.
        double eyeDistance = args.length > 1 ? Double.parseDouble(args[1]) : 65;
        boolean switchEyes = args.length > 2 && Boolean.parseBoolean(args[2]);

        JPanel panel = new JPanel(new BorderLayout());
        GalveFen canvas = new GalveFen(SimpleUniverse.getPreferredConfiguration(), panel);
        panel.add(canvas, BorderLayout.CENTER);

        SimpleUniverse universe = new SimpleUniverse(canvas);
        universe.getViewingPlatform().setNominalViewingTransform();
        universe.addBranchGraph(spinningCube());

        JFrame frame = new JFrame("galvefen example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.setSize(640, 480);
        frame.setVisible(true);

        // Mode and eye settings are given first, and the stereo mode is switched last.
        canvas.setAnaglyphMode(mode);
        canvas.setStereoProperties(eyeDistance, switchEyes);
        canvas.setStereoMode(StereoMode.ANAGLYPH);
    }

    /** Java 3D draws only when something changes, so the cube keeps turning. */
    static BranchGroup spinningCube() {
        BranchGroup scene = new BranchGroup();
        TransformGroup spin = new TransformGroup();
        // The interpolator writes this transform while the scene is live, so the capability must
        // be set before compile and addBranchGraph.
        spin.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        spin.addChild(new ColorCube(0.4));
        // A loop count of -1 repeats forever, with one full turn every 4000 ms.
        RotationInterpolator rotator = new RotationInterpolator(new Alpha(-1, 4000), spin);
        rotator.setSchedulingBounds(new BoundingSphere());
        spin.addChild(rotator);
        scene.addChild(spin);
        scene.compile();
        return scene;
    }
}
