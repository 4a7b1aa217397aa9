/*
 * Demo entry point that picks one touch event and one speech event, prints a Redundancy built from
 * their names, then prints the qualified name of every touch event.
 */
import Modalities.FusionOutput;
import Modalities.SpeechModality;
import Modalities.TouchModality;

public class Teste1 {
  public static void main(String[] args){
      
      TouchModality event1 = TouchModality.EVENTO1;
      SpeechModality event2 = SpeechModality.RIGHT;
      if(event1 == TouchModality.EVENTO1 || event2 == SpeechModality.RIGHT){
          FusionOutput output1 = FusionOutput.SWIPE2;
      }
      Redundancy r = new Redundancy(TouchModality.EVENTO1.getNameComplete(), SpeechModality.RIGHT.name(), FusionOutput.SWIPE2.name() );
      // Prints through toString, e.g. state 0event Modalities.TouchModality.Gestos, with the
      // counter starting at 0.
      System.out.println(r);
      
      if(event1 == TouchModality.EVENTO1){
          FusionOutput output1 = FusionOutput.SWIPE;
      }
      
      
      for(TouchModality m : TouchModality.values()){
          System.out.println(m.getNameComplete() );
      }
      
  }
}
