package lanravo.scxml;

import java.util.List;

/**
 * The command that Gson reads from the JSON text of an EMMA command element, in the shape
 * {"recognized" : ["a","b"], "text" : "the utterance"}.
 */
public class jsoncommand {

	private List<String> recognized;
	private String text;

	public List<String> getRecognized() {
		return recognized;
	}

	public String getText() {
		return text;
	}
}
