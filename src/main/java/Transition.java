import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The moving backdrop of the menu screens: one tile repeated over the whole area, shifted a
 * little every frame and wrapping at the tile's size.
 */
public final class Transition {
    private Image tile;
    private int width;
    private int height;
    private int stepX;
    private int stepY;
    private int offsetX;
    private int offsetY;

    public final void start(Image tile, int width, int height, int stepX, int stepY, int offset) {
        this.tile = tile;
        this.width = width;
        this.height = height;
        this.stepX = stepX;
        this.stepY = stepY;
        this.offsetX = offset;
        this.offsetY = offset;
    };

    public final void update() {
        // Until start is called, update and paint do nothing.
        if (this.tile == null) {
            return;
        };
        // Java's % keeps the sign, so a negative step gives offsets from -(tile-1) to 0, still
        // covered by starting one tile early.
        this.offsetX = (this.offsetX + this.stepX) % this.tile.getWidth();
        this.offsetY = (this.offsetY + this.stepY) % this.tile.getHeight();
    };

    /**
     * Tiling starts one tile up and left of the offset, so the whole area is covered.
     */
    public final void paint(Graphics g) {
        if (this.tile == null) {
            return;
        };
        int tileWidth = this.tile.getWidth();
        int tileHeight = this.tile.getHeight();

        g.setClip(0, 0, this.width, this.height);
        // With a 16-pixel tile and offset 5, columns fall at -11, 5, 21 and on past the width.
        for (int y = this.offsetY - tileHeight; y < this.height; y += tileHeight) {
            for (int x = this.offsetX - tileWidth; x < this.width; x += tileWidth) {
                g.drawImage(this.tile, x, y, (Graphics.LEFT | Graphics.TOP));
            };
        };
    };
};
