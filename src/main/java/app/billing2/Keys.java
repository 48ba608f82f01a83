package app.billing2;

import app.effects.Renderer;

/**
 * The size of the panel the screens of this package centre their 240 by 240 layout in (the same as
 * the top panel's width() and height()).
 */
final class Keys {
    private Keys() {
    }

    /** The same as Renderer.width(). */
    static int width() {
        return Renderer.getInstance().width();
    }

    /** The same as Renderer.height(). */
    static int height() {
        return Renderer.getInstance().height();
    }

    /** The same as width(). */
    static int getWidth() {
        return width();
    }

    /** The same as height(). */
    static int getHeight() {
        return height();
    }
}
