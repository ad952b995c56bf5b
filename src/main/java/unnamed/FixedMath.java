package unnamed;

/**
 * Integer helpers for the fixed-point motion code. Trigonometric values carry 10 fractional bits,
 * so 1024 stands for 1.0.
 */
public class FixedMath {

    // -1, 0 or 1, the sign of the value
    public static int sign(int value) {
        if (value > 0) return 1;
        if (value < 0) return -1;
        return 0;
    }

    // sine of an angle in degrees, times 1024
    public static int sinOf(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    // cosine of an angle in degrees, times 1024
    public static int cosOf(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }
}
