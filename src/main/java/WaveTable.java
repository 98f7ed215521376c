/**
 * One sine period over 255 entries, amplitude 4096: shifted right by 9 it gives a sway of up to
 * 8 pixels either way.
 */
public final class WaveTable {
    public static final int[] values = new int[255];

    static {
        for (int a = 0; a < 255; a++) {
            // The int cast truncates, so the peaks are 4095 at index 64 and -4095 at 191.
            values[a] = (int)(Math.sin(a * 2 * Math.PI / 255) * 4096);
        };
    };
};
