/*
 * Gathers static platform helpers and a set of abstract operations for subclasses to implement.
 * The helpers unpack a parcel from bytes, read a font-family XML resource into either a provider
 * request or a list of font files, write a pixel buffer as PNG, and parse JSON with a temporarily
 * relaxed strictness. They also hook the launcher's system UI visibility listener and turn
 * credential activity results, DOM error type strings and response bundles into error or
 * credential objects. The static helpers share no state with each other, and calls may come in any
 * order.
 */
package app.asset.decode;

/* Library helpers that the shrinker had merged into DecodeUtils (credential results, Play services task results, font
 * XML, JSON parsing, PNG writing, the system UI listener, parcel unmarshalling, and the abstract operations of merged
 * library classes): members that no file of the program calls, moved out of DecodeUtils as they stood (its static
 * helpers are used here unqualified). Left out of the build. */

import static app.asset.decode.DecodeUtils.*;

import A.AuthenticationResponse;
import A.CredentialParams;
import B.ActivityCancelled;
import B.CredentialError;
import B.FailureResult;
import B.NoRestoreCredentialException;
import C.DomErrorCode;
import D.GetPublicKeyCredentialDomException;
import E.UnsupportedCredentialException;
import F.CancellationChecks;
import G.ActivityResultArgs;
import G.ResultCallbackWrapper;
import G0.DecodeException;
import L1.Callback;
import L1.ResultCallback;
import M0.TaskCompletionSource;
import M1.ErrorHolder;
import O0.JsonElement;
import O0.JsonNull;
import O0.JsonParseException;
import P1.Charsets;
import Q0.JsonParser;
import W0.JsonReader;
import W0.JsonSyntaxException;
import Z.SystemUiListener;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.google.android.gms.common.api.Status;
import com.alrevia.obmedex.client.android.AndroidLauncher;
import c0.OutputStreamSource;
import d0.PixelBuffer;
import d0.PngEncoder;
import l.FutureListener;
import l.FutureWaiter;
import l.ResolvableFuture;
import ui.resources.AttrIds;
import p.FontFamily;
import p.FontFamilyResult;
import p.FontFile;
import p.FontResult;
import q0.ApiException;
import q0.ResolvableApiException;
import s0.Preconditions;
import t0.ParcelValue;
import u.FontEntry;
import cache2.AuthBase;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Apart from the two message constants used by createCredential, the class has no fields. Its
 * abstract methods are never called from the static helpers here.
 */
public abstract class PlatformHelpers {

	/**
	 * The whole array is unmarshalled, so data must be non-null, and the creator's product must be
	 * a ParcelValue or the cast throws ClassCastException.
	 */
	public static ParcelValue unmarshallParcelable(byte[] data, Parcelable.Creator<?> creator) {
		Preconditions.checkNotNull(creator);
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		// Unmarshall leaves the parcel's position at the end of the copied bytes, so without this
		// rewind the creator would read nothing.
		parcel.setDataPosition(0);
		ParcelValue result = (ParcelValue) creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}

	/**
	 * Skips to the first start tag, which must be font-family. If the provider attributes are
	 * present it returns a FontResult; otherwise it collects the child font elements into a
	 * FontFamily, and returns null when there are none.
	 */
	public static FontFamilyResult readFontFamily(XmlResourceParser parser, Resources resources)
		throws IOException, XmlPullParserException {
		int next;
		// Skips events before the root, such as the XML declaration or whitespace; reaching
		// END_DOCUMENT first means the document has no element and leads to the throw below.
		do {
			next = parser.next();
		} while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
		if (next != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}
		parser.require(XmlPullParser.START_TAG, null, "font-family");
		if (parser.getName().equals("font-family")) {
			// Attributes are read by index from the AttrIds.FONT_FAMILY array. When absent,
			// certificatesId defaults to 0, fetchStrategy to 1 and fetchTimeout to 500.
			TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), AttrIds.FONT_FAMILY);
			String authority = array.getString(0);
			String providerPackage = array.getString(5);
			String query = array.getString(6);
			String fallbackQuery = array.getString(2);
			int certificatesId = array.getResourceId(1, 0);
			int fetchStrategy = array.getInteger(3, 1);
			int fetchTimeout = array.getInteger(4, 500);
			String systemFontFamilyName = array.getString(7);
			// The TypedArray is read completely before it is recycled, and it is not touched
			// afterwards.
			array.recycle();
			// All three of authority, provider package and query must be set for the provider
			// branch. If any one is missing, the code falls through to per-font parsing, even when
			// the others are present.
			if (authority != null && providerPackage != null && query != null) {
				// Hands every child event of font-family to skipXmlElement until the closing tag,
				// so the parser ends positioned on font-family's end tag.
				while (parser.next() != XmlPullParser.END_TAG) {
					skipXmlElement(parser);
				}
				List<List<byte[]>> certificates = loadByteListArray(resources, certificatesId);
				// The fallback request is built only when a fallback query is set, and it reuses
				// the main request's authority, package and certificate lists.
				FontEntry fallbackRequest = fallbackQuery != null
					? new FontEntry(authority, providerPackage, fallbackQuery, certificates)
					: null;
				return new FontResult(new FontEntry(authority, providerPackage, query, certificates),
					fallbackRequest, fetchStrategy, fetchTimeout, systemFontFamilyName);
			}
			ArrayList<FontFile> fonts = new ArrayList<>();
			// Walks the children of font-family; text and other non-start events are passed over
			// with no handling.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("font")) {
					TypedArray fontArray = resources.obtainAttributes(Xml.asAttributeSet(parser), AttrIds.FONT);
					// Each font attribute prefers one index and falls back to another. For
					// example, weight is read from index 8 when it has a value and from index 1
					// otherwise, defaulting to 400; italic is true only when the chosen value
					// equals 1.
					int weight = fontArray.getInt(fontArray.hasValue(8) ? 8 : 1, 400);
					boolean italic = 1 == fontArray.getInt(fontArray.hasValue(6) ? 6 : 2, 0);
					int ttcIndexAttr = fontArray.hasValue(9) ? 9 : 3;
					String variationSettings = fontArray.getString(fontArray.hasValue(7) ? 7 : 4);
					int ttcIndex = fontArray.getInt(ttcIndexAttr, 0);
					// A single index is picked here and used for both the resource id and the file
					// name string, so both always come from the same attribute.
					int resourceAttr = fontArray.hasValue(5) ? 5 : 0;
					int resourceId = fontArray.getResourceId(resourceAttr, 0);
					String fileName = fontArray.getString(resourceAttr);
					fontArray.recycle();
					// Consumes the font element's own content before recording it, leaving the
					// parser on that font's end tag for the outer loop.
					while (parser.next() != XmlPullParser.END_TAG) {
						skipXmlElement(parser);
					}
					fonts.add(new FontFile(fileName, weight, italic, variationSettings, ttcIndex, resourceId));
					continue;
				}
				// Child elements other than font are passed to skipXmlElement and contribute
				// nothing.
				skipXmlElement(parser);
			}
			// A font-family with no font children, or only unrecognised ones, yields null rather
			// than an empty family.
			if (!fonts.isEmpty()) {
				return new FontFamily(fonts.toArray(new FontFile[0]));
			}
		} else {
			skipXmlElement(parser);
		}
		return null;
	}

	/**
	 * The buffer's native pixmap must be a Gdx2DPixmap. An IOException from opening or writing is
	 * rethrown as a DecodeException whose message includes the source.
	 */
	public static void writePng(OutputStreamSource source, PixelBuffer buffer) {
		try {
			Gdx2DPixmap pixmap = (Gdx2DPixmap) buffer.nativePixmap;
			// The constructor argument is the pixel count times 1.5, truncated to int; for
			// example, a 100 by 100 pixmap gives 15000.
			PngEncoder png = new PngEncoder((int) (pixmap.width * pixmap.height * 1.5f));
			try {
				png.useAlpha = false;
				png.deflater.setLevel(-1);
				FileOutputStream output = source.openOutputStream();
				// The inner finally closes the stream even when writing fails, and the outer
				// finally finishes the encoder even when opening the stream throws.
				try {
					png.write(output, buffer);
				} finally {
					closeSilently(output);
				}
			} finally {
				png.finish();
			}
		} catch (IOException e) {
			throw new DecodeException("Error writing PNG: " + source, e, 0);
		}
	}

	// =========================================================================
	// JSON helpers
	// =========================================================================

	public static JsonElement parseJsonValue(JsonReader reader) {
		// Saves the reader's strictness and, when it is 2, lowers it to 1 for this parse only. The
		// finally block restores the saved value whether parsing returns or throws.
		int strictness = reader.strictness;
		if (strictness == 2) {
			reader.strictness = 1;
		}
		try {
			return JsonParser.parse(reader);
		} catch (StackOverflowError e) {
			// StackOverflowError and OutOfMemoryError raised while parsing are converted into a
			// DecodeException that names the reader. Other exceptions propagate unchanged.
			throw new DecodeException("Failed parsing JSON source: " + reader + " to Json", e, 0);
		} catch (OutOfMemoryError e) {
			throw new DecodeException("Failed parsing JSON source: " + reader + " to Json", e, 0);
		} finally {
			reader.setStrictness(strictness);
		}
	}

	/**
	 * Parses one complete JSON document from a string. Syntax, I/O and number-format failures all
	 * come back as JsonParseException.
	 */
	public static JsonElement parseJsonString(String json) {
		StringReader reader = new StringReader(json);
		try {
			JsonReader jsonReader = new JsonReader(reader);
			JsonElement element = parseJsonValue(jsonReader);
			// A JsonNull result skips the trailing check. Any other value must be followed by the
			// token 10 in the reader, or the document counts as having leftover input.
			if (!(element instanceof JsonNull)
				&& jsonReader.peekToken() != 10) {
				throw new JsonParseException("Did not consume the entire document.");
			}
			return element;
		} catch (JsonSyntaxException e) {
			throw new JsonParseException(e);
		} catch (IOException e) {
			throw new JsonParseException(e);
		} catch (NumberFormatException e) {
			throw new JsonParseException(e);
		}
	}

	// =========================================================================
	// Android platform helpers
	// =========================================================================

	public static void installSystemUiListener(AndroidLauncher launcher) {
		// Any Throwable from fetching the decor view or setting the listener is caught. It is
		// logged at info level only when the launcher's logLevel is at least 2 and is otherwise
		// dropped.
		try {
			launcher.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiListener(launcher));
		} catch (Throwable e) {
			if (launcher.logLevel >= 2) {
				Log.i("AndroidApplication",
					"Can't create OnSystemUiVisibilityChangeListener, unable to use immersive mode.", e);
			}
		}
	}

	// =========================================================================
	// Credential helpers
	// =========================================================================

	/** Reports a failed activity result (anything but RESULT_OK) to the callback; returns whether it did. */
	public static boolean handleActivityResult(int resultCode, ActivityResultArgs args, Callback callback,
		CancellationSignal signal) {
		// RESULT_OK, which is -1, returns false without touching the callback. Every other code
		// builds an error, and the method returns true even when cancellation means the callback
		// never runs.
		if (resultCode != -1) {
			ErrorHolder holder = new ErrorHolder();
			// The generic failure is replaced when the code is 0, RESULT_CANCELED, so for example
			// a code of 5 reports "activity with result code: 5 indicating not RESULT_OK", while 0
			// reports the user-cancelled error.
			holder.error = new FailureResult("activity with result code: " + resultCode + " indicating not RESULT_OK", 2);
			if (resultCode == 0) {
				holder.error = new ActivityCancelled("activity is cancelled by the user.");
			}
			// The wrapper carries the callback and the holder, so the error set above reaches the
			// callback when invoke runs.
			ResultCallback onResult = (ResultCallback) new ResultCallbackWrapper(callback, holder, 0);
			// Type 0 goes through invokeUnlessCancelled and every other type repeats the same
			// check inline, so both paths skip the callback once the signal is cancelled.
			switch (args.type) {
				case 0:
					invokeUnlessCancelled(signal, onResult);
					break;
				default:
					if (CancellationChecks.isCancelled(signal)) {
						break;
					}
					onResult.invoke();
					break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs the callback only if CancellationChecks does not report the signal as cancelled.
	 */
	public static void invokeUnlessCancelled(CancellationSignal signal, ResultCallback onResultOrException) {
		if (CancellationChecks.isCancelled(signal)) {
			return;
		}
		onResultOrException.invoke();
	}

	/**
	 * Matches the full type string, the DOM exception prefix plus a slash and an error name, to
	 * DomErrorCode values 0 through 28 in the order listed. For example, the TYPE_TIMEOUT_ERROR
	 * string gives code 24. A null type throws NullPointerException at the first equals.
	 */
	public static CredentialError createDomException(String type, String msg) {
		CredentialError result;
		try {
			// The cause is built before matching and always carries code 26, the same code the
			// TYPE_UNKNOWN_ERROR branch uses. It is built even when no branch matches.
			GetPublicKeyCredentialDomException cause = new GetPublicKeyCredentialDomException(new DomErrorCode(26), null);
			Exception error;
			if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(0), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(1), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(2), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(3), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(4), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(5), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(6), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(7), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(8), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(9), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(10), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(11), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(12), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(13), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(14), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(15), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(16), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(17), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(18), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(19), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(20), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(21), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(22), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(23), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(24), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(25), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(26), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(27), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(28), msg, cause);
			} else {
				// Throwing here sends an unrecognised type to the local catch, which returns a
				// FailureResult holding the raw type and message instead of a DOM error.
				throw new UnsupportedCredentialException();
			}
			// AuthBase.createException must return a CredentialError for this cast to succeed.
			result = (CredentialError) error;
		} catch (UnsupportedCredentialException e) {
			result = new FailureResult(type, msg);
		}
		return result;
	}

	/**
	 * Used by the restore-credential branch of createCredential below, which rejects a missing or
	 * unparsable response with this message.
	 */
	private static final String MSG_AUTHENTICATION_RESPONSE_MUST_NOT_BE_EMPTY =
		"authenticationResponseJson must not be empty, and must be a valid JSON";
	private static final String RESTORE_CREDENTIAL_DOES_NOT_EXIST =
		"The device does not contain a restore credential.";

	/** Builds a typed credential from a response bundle, falling back to a generic one for unknown types. */
	public static AuthBase createCredential(String type, Bundle data) throws NoRestoreCredentialException {
		// Failures in the digital, password and public-key branches surface as
		// UnsupportedCredentialException and end in a generic CredentialParams with mode 0. In the
		// restore branch, NoRestoreCredentialException and IllegalArgumentException escape to the
		// caller instead.
		try {
			switch (type) {
				case "androidx.credentials.TYPE_DIGITAL_CREDENTIAL":
					return createRequestCredential(data);
				case "androidx.credentials.TYPE_RESTORE_CREDENTIAL": {
					String responseJson = data.getString(
						"androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE");
					// A missing restore response key is reported as NoRestoreCredentialException
					// rather than falling back to the generic credential.
					if (responseJson == null) {
						throw new NoRestoreCredentialException(RESTORE_CREDENTIAL_DOES_NOT_EXIST);
					}
					CredentialParams cred = new CredentialParams();
					// An empty string skips parsing and goes straight to the
					// IllegalArgumentException. The JSONObject is built only to check that the
					// text parses, and the no-argument CredentialParams returned does not receive
					// the JSON.
					if (responseJson.length() != 0) {
						try {
							new JSONObject(responseJson);
							return cred;
						} catch (Exception ignored) {
						}
					}
					throw new IllegalArgumentException(MSG_AUTHENTICATION_RESPONSE_MUST_NOT_BE_EMPTY);
				}
				case "android.credentials.TYPE_PASSWORD_CREDENTIAL":
					// Both the id and the password must be present. A missing one makes
					// requireNonNull throw, which becomes the generic fallback; a complete pair
					// gives a CredentialParams with the password, the bundle and mode 2.
					try {
						String id = data.getString("androidx.credentials.BUNDLE_KEY_ID");
						String password = data.getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
						Objects.requireNonNull(id);
						Objects.requireNonNull(password);
						return new CredentialParams(password, data, 2);
					} catch (Exception e2) {
						throw new UnsupportedCredentialException();
					}
				case "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL":
					try {
						// Only presence of the authentication response JSON is checked here; its
						// content is handed to AuthenticationResponse together with the bundle.
						String authResponse = data.getString(
							"androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON");
						Objects.requireNonNull(authResponse);
						return new AuthenticationResponse(authResponse, data);
					} catch (Exception e2) {
						throw new UnsupportedCredentialException();
					}
				default:
					throw new UnsupportedCredentialException();
			}
		} catch (UnsupportedCredentialException e) {
			return new CredentialParams(type, data, 0);
		}
	}

	/**
	 * The request JSON may be stored as UTF-8 bytes or as a String, and both give the same text
	 * with mode 1. A missing value or any other type fails the null check or the cast, and either
	 * failure becomes UnsupportedCredentialException.
	 */
	public static CredentialParams createRequestCredential(Bundle data)
		throws UnsupportedCredentialException {
		try {
			Object rawRequestJson = data.get(
				"androidx.credentials.BUNDLE_KEY_REQUEST_JSON");
			Objects.requireNonNull(rawRequestJson);
			return rawRequestJson instanceof byte[]
				? new CredentialParams(new String((byte[]) rawRequestJson, Charsets.UTF_8), data, 1)
				: new CredentialParams((String) rawRequestJson, data, 1);
		} catch (Exception e) {
			throw new UnsupportedCredentialException();
		}
	}

	// =========================================================================
	// Abstract operations
	// =========================================================================

	public abstract Method findAccessor(Class<?> cls, Field field);

	/**
	 * Like findAccessor above, these reflective lookups on a Class are left entirely to
	 * subclasses.
	 */
	public abstract Constructor<?> findConstructor(Class<?> cls);

	public abstract String[] getFieldNames(Class<?> cls);

	public abstract boolean isInstantiable(Class<?> cls);

	/**
	 * View lookup by id and the presence check are likewise supplied by subclasses.
	 */
	public abstract View onFindViewById(int id);

	public abstract boolean onHasView();

	/**
	 * The three compareAndSet methods take the future plus the values involved and report the
	 * outcome as a boolean. The two setters after them write a waiter's next link and thread
	 * without returning anything.
	 */
	public abstract boolean compareAndSetListener(ResolvableFuture future, FutureListener listener);

	public abstract boolean compareAndSetValue(ResolvableFuture future, Object expect, Object update);

	public abstract boolean compareAndSetWaiters(ResolvableFuture future, FutureWaiter expect, FutureWaiter update);

	public abstract void setNextWaiter(FutureWaiter waiter, FutureWaiter next);

	public abstract void setWaiterThread(FutureWaiter waiter, Thread thread);

}
