/*
 * Lists the two speech events, marked as modalities through IModality.
 */
package Modalities;

public enum SpeechModality implements IModality {
    
    LEFT,
    RIGHT;
    
    
}
