/*
 * Maps a byte index to one of the 34 PNG resource paths and creates that image. A negative index,
 * or a resource that fails with IOException, gives null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public final String imagepaths[] = {
    			"/b01.png", "/b02.png", "/b03.png",
    			"/back.png", "/bar1.png", "/bar2.png", "/bar3.png",
    			"/bubble.png", "/cell.png",
    			"/d01.png", "/d02.png", "/d03.png",
    			"/f01.png", "/f02.png", "/f03.png", "/f04.png", "/f05.png", "/flags.png",
    			"/h.png", "/iwlogo.png", "/lock.png", "/numbers.png",
    			"/plant.png", "/pointer.png", "/r1.png", "/sFont.png",
    			"/sFont1.png", "/sk.png", "/snd.png",
    			"/splash.png", "/timer.png",
    			"/won.png", "/xFont.png", "/xFont1.png"
    		};
    
    public final Image loadImage(byte indx) {
        if (indx < 0)   
            return null;
    
        Image img = null;
        try {
        	
            // Only IOException is caught here, so an index from 34 to 127 throws
            // ArrayIndexOutOfBoundsException to the caller.
            img = Image.createImage(this.imagepaths[indx]);
            System.gc();
        } catch (IOException ioe) { }
        return img;
    }

};
