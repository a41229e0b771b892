package com.pritezo.fitcloud.sdk.v2.model.settings.dial;

/**
 * The shape of a watch screen (or of a picture on it): a circle, or a rectangle with rounded
 * corners. Written in Java so that Kotlin callers may use {@link #isShapeCircle()} both as a call
 * and as a property.
 */
public final class FcShape {

    public static final int SHAPE_RECTANGLE = 0;
    public static final int SHAPE_CIRCLE = 1;

    private final int shape;
    private final int width;
    private final int height;
    private final int corners;

    private FcShape(int shape, int width, int height, int corners) {
        this.shape = shape;
        this.width = width;
        this.height = height;
        this.corners = corners;
    }

    public static FcShape createCircle(int width) {
        return new FcShape(SHAPE_CIRCLE, width, width, 0);
    }

    public static FcShape createRectangle(int width, int height, int corners) {
        return new FcShape(SHAPE_RECTANGLE, width, height, corners);
    }

    /**
     * The shape of the screen numbered {@code lcd} in the list of screens the watches use, or null
     * for a number it does not hold.
     */
    public static FcShape createFromLcd(int lcd) {
        switch (lcd) {
            case 0: return createRectangle(240, 240, 0);
            case 1: return createCircle(240);
            case 2: return createCircle(360);
            case 3: return createRectangle(240, 280, 40);
            case 4: return createRectangle(320, 380, 60);
            case 5: return createCircle(454);
            case 6: return createRectangle(368, 448, 80);
            case 7: return createCircle(466);
            case 8: return createRectangle(240, 296, 40);
            case 9: return createRectangle(410, 502, 90);
            default: return null;
        }
    }

    public int getShape() {
        return shape;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCorners() {
        return corners;
    }

    public boolean isShapeCircle() {
        return shape == SHAPE_CIRCLE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FcShape)) return false;
        FcShape other = (FcShape) o;
        return shape == other.shape && width == other.width && height == other.height && corners == other.corners;
    }

    @Override
    public int hashCode() {
        return ((shape * 31 + width) * 31 + height) * 31 + corners;
    }

    @Override
    public String toString() {
        return "FcShape{shape=" + shape + ", " + width + "x" + height + ", corners=" + corners + "}";
    }
}
