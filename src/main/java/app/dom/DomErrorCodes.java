/*
 * Builds a fixed lookup from each ErrorCode to a LegacyCode number once, at class load, for
 * example ABORT_ERR to 0 and UNKNOWN_ERR to 26. The pairs are first written as ErrorEntry objects
 * and then copied into a LinkedHashMap. Iteration therefore follows the array order, not the
 * legacy numbers.
 */
package app.dom;

import app.errors.ErrorCode;

import app.common.ErrorEntry;

import app.legacy.LegacyCode;

import app.collections.ExplorationVoyage;

import java.util.LinkedHashMap;

public abstract class DomErrorCodes {
	/**
	 * Keys are ErrorCode values and values are LegacyCode objects. The field is assigned only
	 * after every pair has been put.
	 */
	public static final LinkedHashMap codes;

	static {
		ErrorCode code_UNKNOWN_ERR;
		LegacyCode legacy_UNKNOWN_ERR = new LegacyCode(26);
		code_UNKNOWN_ERR = ErrorCode.UNKNOWN_ERR;
		LegacyCode legacy_ABORT_ERR = new LegacyCode(0);
		ErrorCode code_ABORT_ERR = ErrorCode.ABORT_ERR;
		LegacyCode legacy_ATTESTATION_NOT_PRIVATE_ERR = new LegacyCode(16);
		ErrorCode code_ATTESTATION_NOT_PRIVATE_ERR = ErrorCode.ATTESTATION_NOT_PRIVATE_ERR;
		LegacyCode legacy_CONSTRAINT_ERR = new LegacyCode(1);
		ErrorCode code_CONSTRAINT_ERR = ErrorCode.CONSTRAINT_ERR;
		LegacyCode legacy_DATA_ERR = new LegacyCode(3);
		ErrorCode code_DATA_ERR = ErrorCode.DATA_ERR;
		LegacyCode legacy_INVALID_STATE_ERR = new LegacyCode(10);
		ErrorCode code_INVALID_STATE_ERR = ErrorCode.INVALID_STATE_ERR;
		LegacyCode legacy_ENCODING_ERR = new LegacyCode(4);
		ErrorCode code_ENCODING_ERR = ErrorCode.ENCODING_ERR;
		LegacyCode legacy_NETWORK_ERR = new LegacyCode(12);
		ErrorCode code_NETWORK_ERR = ErrorCode.NETWORK_ERR;
		LegacyCode legacy_NOT_ALLOWED_ERR = new LegacyCode(14);
		ErrorCode code_NOT_ALLOWED_ERR = ErrorCode.NOT_ALLOWED_ERR;
		LegacyCode legacy_NOT_SUPPORTED_ERR = new LegacyCode(17);
		ErrorCode code_NOT_SUPPORTED_ERR = ErrorCode.NOT_SUPPORTED_ERR;
		LegacyCode legacy_SECURITY_ERR = new LegacyCode(22);
		ErrorCode code_SECURITY_ERR = ErrorCode.SECURITY_ERR;
		LegacyCode legacy_TIMEOUT_ERR = new LegacyCode(24);
		ErrorCode code_TIMEOUT_ERR = ErrorCode.TIMEOUT_ERR;
		// The listing order here sets the map's iteration order. A repeated ErrorCode would
		// replace the earlier value but keep the earlier position.
		ErrorEntry[] codeErrors = new ErrorEntry[] { new ErrorEntry(code_UNKNOWN_ERR, legacy_UNKNOWN_ERR), new ErrorEntry(code_ABORT_ERR, legacy_ABORT_ERR),
				new ErrorEntry(code_ATTESTATION_NOT_PRIVATE_ERR, legacy_ATTESTATION_NOT_PRIVATE_ERR), new ErrorEntry(code_CONSTRAINT_ERR, legacy_CONSTRAINT_ERR),
				new ErrorEntry(code_DATA_ERR, legacy_DATA_ERR), new ErrorEntry(code_INVALID_STATE_ERR, legacy_INVALID_STATE_ERR),
				new ErrorEntry(code_ENCODING_ERR, legacy_ENCODING_ERR), new ErrorEntry(code_NETWORK_ERR, legacy_NETWORK_ERR),
				new ErrorEntry(code_NOT_ALLOWED_ERR, legacy_NOT_ALLOWED_ERR), new ErrorEntry(code_NOT_SUPPORTED_ERR, legacy_NOT_SUPPORTED_ERR),
				new ErrorEntry(code_SECURITY_ERR, legacy_SECURITY_ERR), new ErrorEntry(code_TIMEOUT_ERR, legacy_TIMEOUT_ERR)
		};

		// The initial capacity comes from ExplorationVoyage.mapCapacity applied to the entry count
		// of twelve.
		LinkedHashMap codeMap = new LinkedHashMap<>(ExplorationVoyage.mapCapacity(codeErrors.length));

		for (int i = 0, n = codeErrors.length; i < n; i++) {
			ErrorEntry entry;
			// The first element of each ErrorEntry becomes the key and its second element becomes
			// the value.
			codeMap.put((entry = codeErrors[i]).first, entry.second);
		}

		codes = codeMap;
	}
}
