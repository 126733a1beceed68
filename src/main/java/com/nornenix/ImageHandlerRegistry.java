/*
 * Keeps one process-wide ImagePicker slot in a singleton, so a picker stored with setHandler in
 * one place can be read back with getHandler elsewhere. The shared instance is reachable through
 * getInstance() or COMPANION.getInstance().
 */
package com.nornenix;

public final class ImageHandlerRegistry {
    private static final ImageHandlerRegistry INSTANCE = new ImageHandlerRegistry();
    public static final Companion COMPANION = new Companion();
    /**
     * Null until setHandler is called. Each call replaces the previous picker.
     */
    private ImagePicker handler;


    public final ImagePicker getHandler() {
        return this.handler;
    }

    private ImageHandlerRegistry() {
    }

    public static final ImageHandlerRegistry getInstance() {
        return INSTANCE;
    }

    public final void setHandler(ImagePicker handler) {
        this.handler = handler;
    }

    public static final class Companion {

        /**
         * Delegates to the static getInstance, so both access paths return the same INSTANCE.
         */
        public final ImageHandlerRegistry getInstance() {
            return ImageHandlerRegistry.getInstance();
        }

        private Companion() {

        }
    }
}
