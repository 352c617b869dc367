/*
 * Serves two separate uses of the same five Object fields. Built from an Archive, it parses the
 * map_crc and map_index files into checksum, index, source and hash arrays, plus a 65536-entry
 * directory; the static getters read these back by casting the fields. Built from the service, it
 * listens for the platform credential result. Success hands the credential to a
 * DeviceKeyVerifyTask on a new daemon thread, and errors map to fail codes 1, 2 or 5.
 */
package app.base;

import app.loader.Archive;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;
import app.encoding.ClientCallback;
import app.io.ByteReader;

import java.io.Serializable;

/** Bridges Android's asynchronous platform UI and completion callbacks back to
 *  the service's single request state machine. */
public final class DeviceKeyCallback
		implements CredentialManagerCallback {
	public final Object service;
	public final Object request;
	public final Object callback;
	public final Object session;
	/** Server ceremony identifier returned in the JSON options response. */
	public final Serializable ceremonyId;

    public DeviceKeyCallback(final Archive resources) {
        this.service = new char[65536];
        byte[] checksumsData = resources.getByName("map_crc");
        byte[] indicesData = resources.getByName("map_index");
		if (checksumsData != null && checksumsData.length % Integer.BYTES == 0 && indicesData != null && indicesData.length >= Short.BYTES) {
			ByteReader checksumsReader = new ByteReader(checksumsData);
			ByteReader indicesReader = new ByteReader(indicesData);
			int indexCount = indicesReader.readUnsignedShort();
			// Each entry is three unsigned shorts after the two-byte count, so a count of 3 needs
			// exactly 3 * 6 + 2 = 20 bytes.
			if (indicesData.length != indexCount * (Short.BYTES * 3) + Short.BYTES) {
				throw new IllegalArgumentException("invalid native map index length");
			}
			final int[] checksums = new int[checksumsData.length / Integer.BYTES];
			final int[] mapIndices = new int[indexCount];
			final int[] mapSources = new int[indexCount];
			final int[] nameHashes = new int[indexCount];

			for (int i = 0; i < checksums.length; i++) {
				checksums[i] = checksumsReader.readInt();
			}

			for (int i = 0; i < indexCount; i++) {
				mapIndices[i] = indicesReader.readUnsignedShort();
				mapSources[i] = indicesReader.readUnsignedShort();
				nameHashes[i] = indicesReader.readUnsignedShort();

				// Remember the first entry (1-based) seen for each map slot.
				char[] characterDirectory = (char[]) this.service;
				// Entries are stored as i + 1 so that 0 can mean an empty slot, and a later entry
				// for the same slot does not overwrite the first. The char array covers every
				// unsigned short value, so the index stays in bounds.
				int directorySlot = mapIndices[i];
				if (characterDirectory[directorySlot] == 0) {
					characterDirectory[directorySlot] = (char) (i + 1);
				}
			}

			this.request = checksums;
			this.callback = mapIndices;
			this.session = mapSources;
			this.ceremonyId = nameHashes;
		} else {
			throw new IllegalArgumentException("invalid native map metadata");
		}
	}
	
	public DeviceKeyCallback(DeviceKeyService owner, PendingRequest pending,
							 ClientCallback action, Frustum authedSession,
							 String ceremonyId) {
        this.service = owner;
        this.request = pending;
        this.callback = action;
        this.session = authedSession;
        this.ceremonyId = ceremonyId;
    }

	@Override
	public void onResult(Object result) {
        GetCredentialResponse
				credResult = (GetCredentialResponse) result;
        ((PendingRequest) request).cancellationSignal = null;
		// Results for a finished request, or for one no longer held in currentRequest, are dropped
		// without reporting anything.
		if (((PendingRequest) request).finished
				|| ((DeviceKeyService) service).currentRequest.get()
                	!= (PendingRequest) request)
			return;
        Object credential = credResult.getCredential();
		if (!(credential instanceof PublicKeyCredential)) {
            ((DeviceKeyService) service).fail(
                    (PendingRequest) request,
					(ClientCallback) callback, 5,
					"Android returned an unsupported credential type.");
        } else {
            DeviceKeyService svc = (DeviceKeyService) service;
            DeviceKeyVerifyTask verifyTask = new DeviceKeyVerifyTask(svc,
                    (Frustum) session,
                    (String) ceremonyId,
                    ((PublicKeyCredential) credential).getAuthenticationResponseJson(),
                    (PendingRequest) request,
					(ClientCallback) callback);
            // Verification calls postJson, so it runs on its own daemon thread, which does not
            // keep the process alive.
            Thread thread = new Thread(verifyTask, "Obmedex-Passkey-Verify");
            thread.setDaemon(true);
            thread.start();
        }
    }

	@Override
	public void onError(Object excObj) {
        GetCredentialException exception = (GetCredentialException) excObj;
        ((PendingRequest) request).cancellationSignal = null;
		// Cancellation gives code 1. An unknown failure, no credential or no provider gives code 2
		// with the no-key message, and any other GetCredentialException gives code 5.
		if (exception instanceof GetCredentialCancellationException)
            ((DeviceKeyService) service).fail(
                    (PendingRequest) request,
					(ClientCallback) callback, 1,
					"Device-key verification was canceled.");
		else if (exception instanceof GetCredentialUnknownException
				|| exception instanceof NoCredentialException
				|| exception instanceof GetCredentialProviderConfigurationException)
            ((DeviceKeyService) service).fail(
                    (PendingRequest) request,
					(ClientCallback) callback, 2,
					"No compatible device key is available on this Android device.");
		else
            ((DeviceKeyService) service).fail(
                    (PendingRequest) request,
					(ClientCallback) callback, 5,
					"Android could not complete device-key verification.");
    }

    /**
     * Valid only on instances built from an Archive; on the other constructor these casts throw
     * ClassCastException.
     */
    public static int[] getCrcs(DeviceKeyCallback keyMapping) { return (int[]) keyMapping.request; }
    public static int[] getValues(DeviceKeyCallback keyMapping) { return (int[]) keyMapping.callback; }
    public static char[] getChars(DeviceKeyCallback keyMapping) { return (char[]) keyMapping.service; }
    public static int[] getHashes(DeviceKeyCallback keyMapping) { return (int[]) keyMapping.ceremonyId; }
    public static int[] getSlots(DeviceKeyCallback keyMapping) { return (int[]) keyMapping.session; }
}
