package com.melvimex.client.shader;

/**
 * Reports the current sky flash time.
 */
public interface SkyFlash {
    /**
     * Callers read the flash time only through this method.
     */
    int melvimex$skyFlashTime();
}
