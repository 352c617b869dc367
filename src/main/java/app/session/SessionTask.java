/*
 * Runs session work in one of three modes. Mode 0 applies a new device authorization, or deletes
 * it on the server when its generation is stale. Mode 1 fetches a character appearance and
 * remembers it. Mode 2 first loads the appearance cache file once, guarded by
 * LocalAccountVault.loaded. It then decrypts the stored session for an account, checks it and
 * posts the result to a mode-0 SessionResultTask.
 */
package app.session;

import app.collect.DigestWriter;
import app.keyinput.AppDirectories;
import app.passkey.PayloadCipher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionTask implements Runnable {
	public final int mode;
	
	public final LinkSession client;
	public final long generation;
	public final Object payload;
	public final Object extra;

	public SessionTask(LinkSession client, long generation, DeviceAuthorization session, Object player, int mode) {
		this.mode = mode;
		this.client = client;
		this.generation = generation;
		payload = session;
		extra = player;
	}

	/**
	 * This constructor always selects mode 2, so payload and extra carry the store and account id
	 * instead of sessions.
	 */
	public SessionTask(LinkSession client, DigestWriter store, UUID accountId, long generation) {
		mode = 2;
		this.client = client;
		payload = store;
		extra = accountId;
		this.generation = generation;
	}

	@Override
	public final void run() {
		switch(mode) {
			case 0:
				LinkSession client = this.client;
				long generation = this.generation;
				DeviceAuthorization payload = (DeviceAuthorization)this.payload;
				DeviceAuthorization extra = (DeviceAuthorization)this.extra;
				// A stale result is not applied: its session is deleted on the server, with no
				// logger and no retry notice.
				if(generation != client.generation) {
					if(payload != null) client.executor.execute(
						new SessionDeleteTask(client, null, 0L, payload, false, client.generation));
				} else {
					client.idle = false;
					client.clearStatus();
					// extra supplies the retry interval, so it must be non-null in this mode even
					// when payload is null.
					client.nextRetryTime = System.currentTimeMillis() + extra.intervalMillis;
					if(payload != null) client.signIn(payload);
				}
				return;
			case 1:
				client = this.client;
				generation = this.generation;
				payload = (DeviceAuthorization)this.payload;
				AppearanceQuery query = (AppearanceQuery)this.extra;
				if(generation == client.generation) {
					try {
						Appearance appearance = client.host.getAppearance(payload, query);
						// The generation is checked again because the fetch blocks and the client
						// may move on meanwhile. Fetch errors are ignored.
						if(generation == client.generation) LocalAccountVault.rememberAccount(appearance);
					} catch(IOException ie) {}
				}
				return;
			default:
			final LinkSession owner = client = this.client;
			DigestWriter storeValue = (DigestWriter)this.payload;
			UUID accountValue = (UUID)this.extra;
			generation = this.generation;
			// Locking on the vault class lets only one task load the cache. loaded is set first,
			// so a failed load is never retried.
			synchronized(LocalAccountVault.class) {
				if(!LocalAccountVault.loaded) {
					LocalAccountVault.loaded = true;
					File directory = AppDirectories.dataDirectory();
					Path path = new File(directory, "character-appearance.obmedex").toPath();
					try {
						// Only a regular file of at most 512 KiB is read, and symbolic links are
						// not followed.
						if(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
						&& Files.size(path) <= 524288L) {
							try(InputStream in = Files.newInputStream(path);
							DataInputStream i = new DataInputStream(in)) {
								// Header marking the appearance cache format
								if(i.readInt() != 1482244402) throw new IOException("Invalid appearance cache");
								int count = i.readInt();
								if(count < 0 || count > 1024) throw new IOException("Invalid appearance count");
								for(int index = 0; index < count; ++index) {
									// Each entry is a UTF string, two ints, then two
									// readAppearance groups of 16 and 5. Java evaluates the
									// arguments left to right, which keeps this read order.
									Appearance player = new Appearance(i.readUTF(), i.readInt(), i.readInt(),
										LocalAccountVault.readAppearance(i, 16), LocalAccountVault.readAppearance(i, 5));
									LocalAccountVault.rememberAccount(player);
								}
								// The file must end right after the last entry.
								if(i.read() != -1) throw new IOException("Trailing appearance bytes");
							}
						}
					} catch(IOException ie) { LocalAccountVault.accounts.clear(); }
					LocalAccountVault.loadLocalAccounts();
				}
			}
			final DigestWriter store = storeValue;
			final UUID accountId = accountValue;
			final long requestGeneration = generation;
			final LinkSession target = owner;
			AtomicLong revision = (AtomicLong)store.revision;
			// The revision is sampled before reading, so a save that lands during the read causes
			// the restored session to be dropped.
			long observed = revision.get();
			DeviceAuthorization session = null;
			byte[] b = null;
			try {
				Path path = DigestWriter.sessionPath();
				// A missing or oversized session file is skipped without discarding the store
				if(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
				&& Files.size(path) <= 8192L) {
					b = PayloadCipher.decrypt(Files.readAllBytes(path));
					DataInputStream i = new DataInputStream(new ByteArrayInputStream(b));
					// The record must follow SessionSaveTask's layout and be bound to this account
					// id. Otherwise it is handled like a corrupt file, and trailing bytes also
					// fail the later check.
					if(i.readInt() != 1482244913 || !accountId.toString().equals(i.readUTF()))
					throw new IOException("Invalid session binding");
					DeviceAuthorization restored = new DeviceAuthorization(i.readUTF(), i.readUTF(),
						i.readUTF(), i.readLong(), i.readLong());
					// Deadline is in seconds and may lie at most 28830 seconds ahead
					if(i.available() != 0 || restored.isExpired()
					|| restored.intervalMillis > System.currentTimeMillis() / 1000L + 28830L)
					throw new IOException("Expired client session");
					// The session is kept only if the revision is still the one observed.
					// Otherwise null is posted.
					if(observed == revision.get()) session = restored;
				}
			} catch(Exception ignored) {
				// A failure discards only the revision observed at the start, so a newer save is
				// left alone.
				store.discard(observed);
			} finally {
				if(b != null) Arrays.fill(b, (byte)0);
			}
			// A result is posted even when nothing was restored.
			target.postDeferred(requestGeneration, new SessionResultTask(target, session, 0));
		}
	}
}
