/*
 * Saves or clears the stored device session for one generation. With save set, it serializes the
 * session with the account id and encrypts it. It then writes a private temp file and moves that
 * file over the session path, but only if the store's revision is unchanged. A failure or a
 * changed revision discards that revision and posts a DispatchTask. With save false, it clears the
 * store under the client lock.
 */
package app.session;

import app.collect.DigestWriter;
import app.passkey.PayloadCipher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionSaveTask implements Runnable {
	
	public final LinkSession client;
	public final long generation;
	public final boolean save;
	public final DeviceAuthorization session;
	public final long revision;

	public SessionSaveTask(LinkSession client, long generation, boolean save, DeviceAuthorization session, long revision) {
		this.client = client;
		this.generation = generation;
		this.save = save;
		this.session = session;
		this.revision = revision;
	}

	@Override
	public final void run() {
		LinkSession client = this.client;
		long generation = this.generation;
		boolean save = this.save;
		DeviceAuthorization session = this.session;
		long revision = this.revision;
		// A task from an older generation does nothing.
		if(generation == client.generation) {
			if(save) {
				DigestWriter store = client.store;
				UUID accountId = client.accountId;
				byte[] b = null;
				Path temporary = null;
				try {
					// Deadline is in seconds and may lie at most 28830 seconds ahead
					if(session.isExpired() || session.intervalMillis > System.currentTimeMillis() / 1000L + 28830L)
					throw new IOException("Invalid client session deadline");
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					DataOutputStream output = new DataOutputStream(buffer);
					// This record layout must match the reader in SessionTask: a header int, the
					// account id, the three session strings, then the two longs, in this order.
					output.writeInt(1482244913);
					output.writeUTF(accountId.toString());
					output.writeUTF(session.deviceCode);
					output.writeUTF(session.userCode);
					output.writeUTF(session.verificationUri);
					output.writeLong(session.expiresAtMillis);
					output.writeLong(session.intervalMillis);
					output.flush();
					// b holds the plaintext and is zeroed in finally once it has been encrypted.
					b = buffer.toByteArray();
					byte[] encrypted = PayloadCipher.encrypt(b);
					// The temp file is created in the session file's own directory, so the move
					// below can replace the file atomically.
					temporary = Files.createTempFile(DigestWriter.sessionPath().getParent(),
						"client-session-", ".tmp");
					// Owner-only permissions are set before any encrypted bytes are written. File
					// systems without POSIX attributes skip this step.
					try { Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------")); }
					catch(UnsupportedOperationException ignored) { }
					Files.write(temporary, encrypted);
					synchronized(store.lock) {
						// Only replace the stored session if no newer revision has been recorded
						if(revision == ((AtomicLong)store.revision).get()) {
							try {
								// Falls back to a plain replacing move when the file system cannot
								// move atomically.
								Files.move(temporary, DigestWriter.sessionPath(), StandardCopyOption.ATOMIC_MOVE,
									StandardCopyOption.REPLACE_EXISTING);
							} catch(AtomicMoveNotSupportedException unsupported) {
								Files.move(temporary, DigestWriter.sessionPath(), StandardCopyOption.REPLACE_EXISTING);
							}
							// Returning skips the DispatchTask. finally still runs, but the temp
							// path no longer exists, so deleteIfExists does nothing.
							return;
						}
					}
				} catch(Exception ignored) { store.discard(revision);
				} finally {
					if(b != null) Arrays.fill(b, (byte)0);
					if(temporary != null) try { Files.deleteIfExists(temporary); } catch(IOException ignored) { }
				}
				// Reached after a failure, or when another save changed the revision in the
				// meantime.
				client.postDeferred(generation, new DispatchTask(client, 1));
				return;
			} Object lock = client.lock;
			// The generation is checked again under the lock because it may change between the
			// first check and acquiring the lock.
			synchronized(lock) { if(generation == client.generation) client.store.clear(); }
		}
	}
}
