/*
 * Parses a sign-in ticket response. The ticket must be 64 lowercase hex characters and the attempt
 * id a UUID whose canonical form equals its text, or IOException is thrown. idle_expires_at is
 * optional: when it is absent, idleExpiresAt is 0, and otherwise it holds parseDeadline's result.
 */
package account;

import app.net.AuthServiceClient;
import app.buffer.JsonNode;

import java.io.IOException;
import java.util.UUID;

public final class SignInTicket {
    public final String ticket;
    public final String attemptId;
    public final boolean passwordRequired;
    public final long idleExpiresAt;

    public SignInTicket(JsonNode ticket) throws IOException {
        this.ticket = AuthServiceClient.readString(ticket, "ticket");
        attemptId = AuthServiceClient.readString(ticket, "attempt_id");
        passwordRequired = ticket.get("password_required").asBoolean();
        try {
            if (!this.ticket.matches("[a-f0-9]{64}") || !UUID.fromString(attemptId).toString().equals(attemptId)) {
                throw new IOException("Invalid character authorization");
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid character authorization", e);
        }
        JsonNode idleExpiresAt = ticket.get("idle_expires_at");
        this.idleExpiresAt = idleExpiresAt == null ? 0 : AuthServiceClient.parseDeadline(idleExpiresAt);
    }
}
