/*
 * Checked exception holding only a message text, declared by the cluster message-sending methods.
 */
package util.cluster.exception;

public class ClusterException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ClusterException(String msg){
		super(msg);
	}

}
