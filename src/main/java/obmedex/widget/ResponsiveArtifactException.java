/*
 * Checked IOException subtype that carries only a message.
 */
package obmedex.widget;

import java.io.IOException;

public final class ResponsiveArtifactException extends IOException{
	public ResponsiveArtifactException(String message){
		super(message);
	}
}
