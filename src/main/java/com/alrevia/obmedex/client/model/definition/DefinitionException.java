/*
 * Unchecked error that pairs a message with its underlying cause.
 */
package com.alrevia.obmedex.client.model.definition;

public final class DefinitionException extends IllegalStateException {

    public DefinitionException(String message, Throwable cause) {
        super(message, cause);
    }

}
