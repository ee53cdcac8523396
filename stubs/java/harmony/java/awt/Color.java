// Stand-in for droidText's harmony.java.awt.Color (not served by Maven Central); a java.awt.Color, so
// iText 2.1.7's Font.setColor takes it.
package harmony.java.awt;

public class Color extends java.awt.Color {
    private static final long serialVersionUID = 1L;

    public static final Color RED = new Color(255, 0, 0);

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
