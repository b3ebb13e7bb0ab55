/*
 * Holds a ColorDrawable background that is set through a nested builder, which creates its holder
 * once. withBackground writes into that same holder and returns the builder for chaining, so
 * getHolder returns the same instance every time.
 */
package app.drawable;

import android.graphics.drawable.ColorDrawable;

public class DrawableHolder {
    public static class ColorDrawableBuilder {
        private DrawableHolder holder;

        public ColorDrawableBuilder() {
            this.holder = new DrawableHolder();
        }

        public DrawableHolder getHolder() {
            return this.holder;
        }

        public ColorDrawableBuilder withBackground(ColorDrawable colorDrawable) {
            this.holder.background = colorDrawable;
            return this;
        }
    }

    private ColorDrawable background;
}
