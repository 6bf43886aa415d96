/*
 * Checked exception holding only a message text, built from that text alone.
 */
package util.json;

public class JSONException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public JSONException(String msg){
		super(msg);
	}
}
