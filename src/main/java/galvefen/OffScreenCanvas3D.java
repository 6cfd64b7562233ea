package galvefen;

import com.sun.j3d.exp.swing.impl.AutoOffScreenCanvas3D;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.View;

/**
 * Creates Canvas3D which can be used to render image to off-screen buffer and
 * to take a snapshot image of the image.
 */
class OffScreenCanvas3D extends Canvas3D implements AutoOffScreenCanvas3D {

    private static final long serialVersionUID = 1L;

    private GalveFen canvas3DOnline;

    /**
     * While set, finished frames are not handed to the on-screen canvas, and buffer resizes do not
     * restart the renderer.
     */
    private boolean off = false;

    /**
     * Creates Canvas3D which can be used to render image to off-screen buffer
     * and to take snapshot image of the image.
     * 
     * @param graphicsConf
     *            the graphicsConfiguration used for the constuction.
     * @param eye
     *            the monoscopic view policy, View.LEFT_EYE_VIEW or View.RIGHT_EYE_VIEW
     */
    public OffScreenCanvas3D(GraphicsConfiguration graphicsConf, int eye) {
        super(graphicsConf, true);

        setMonoscopicViewPolicy(eye);
    }

    /**
     * Sets an reference to on-screen Canvas3D. The refeced canvas3D is needed
     * when image has been rendered to off-screen buffer and it is sended to
     * on-screen canvas3D.
     * 
     * @param canvas3DOnline
     *            The on-screen Canvas3D to which the image is sended.
     */
    void setCanvas3DOnlineRef(GalveFen canvas3DOnline) {
        this.canvas3DOnline = canvas3DOnline;
    }

    /**
     * Sets offScreenBuffer for Canvas3D.
     * 
     * @param width
     *            The width
     * @param height
     *            The hight
     */
    void setOffScreenBuffer(int width, int height) {
        // The buffer is replaced only while the renderer is stopped and after any frame in
        // progress has finished.
        stopRenderer();

        // BufferedImage rejects zero or negative sizes, so a canvas that has not been laid out
        // gets a 1x1 buffer.
        if (width <= 0 || height <= 0) {
            width = 1;
            height = 1;
        }

        BufferedImage renderImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, renderImage,
                true, false);

        image.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
        image.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);

        waitForOffScreenRendering();
        try {
            setOffScreenBuffer(image);
        } catch (RestrictedAccessException e) {
            // On failure the previous buffer stays in use.
            System.out.println("RestrictedAccessException");
        }
        // Restarts only if rendering was not stopped on purpose.
        if (!off)
            startRenderer();
    }

    protected void stopOffScreenRendering() {
        stopRenderer();
        off = true;
    }

    protected void startOffScreenRendering() {
        startRenderer();
        off = false;
    }

    /**
     * Writes off-screen buffer to on-screen offline image of the rendered image
     */
    public void postSwap() {
        super.postSwap();
        // Runs after each frame. The left eye hands its image over, which also triggers the merge;
        // the right eye only stores its image.
        if (getMonoscopicViewPolicy() == View.LEFT_EYE_VIEW) {
            if (!off)
                canvas3DOnline.setImage1(getOffScreenBuffer().getImage());
        }
        if (getMonoscopicViewPolicy() == View.RIGHT_EYE_VIEW) {
            if (!off)
                canvas3DOnline.setImage2(getOffScreenBuffer().getImage());
        }
    }

    public void close() {
        stopOffScreenRendering();
        canvas3DOnline = null;
    }

}
