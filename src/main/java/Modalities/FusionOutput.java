/*
 * Enumerates the two fusion results the demo code can pick, SWIPE and SWIPE2.
 */
package Modalities;

public enum FusionOutput {

    SWIPE,
    SWIPE2;

}
