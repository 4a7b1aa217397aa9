/*
 * Touch events, each carrying a label and a timeout value.
 */
package Modalities;

public enum TouchModality implements IModality{

	EVENTO1("Gestos", 10),
        EVENTOX("X", 5),
        Y("Y", 4);
       
    private String modalidade;
    private int timeout;
    
    private TouchModality(String m, int time){
        this.modalidade = m;
        this.timeout = time;
    }
    
    public int getTimeOut(){
        return timeout;
    }
    
    public String getNameComplete(){
        
        // Joins the class name and the label, so EVENTO1 gives Modalities.TouchModality.Gestos.
        return getClass().getName()+"."+modalidade;
    }
    
}
