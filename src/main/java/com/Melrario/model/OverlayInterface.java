package com.Melrario.model;

/**
 * Common interface used to allow access to overlay properties
 */
public interface OverlayInterface {
    /**
     * The overlay's Z order value, as defined by its implementer.
     */
    public int getZOrder();
}
