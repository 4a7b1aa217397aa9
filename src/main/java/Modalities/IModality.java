/*
 * Marker interface with no methods, implemented by the speech and touch enums.
 */
package Modalities;

public interface IModality{

}
