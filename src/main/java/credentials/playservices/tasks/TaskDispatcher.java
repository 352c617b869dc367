/*
 * Runs one deferred action chosen by kind, casting target and payload to the types that kind
 * expects, so a mismatched pair throws ClassCastException at run time. Kinds 0 to 6 deliver
 * credential results or errors through provider helpers or straight to a CredentialResultHandler,
 * sometimes reached through a CallbackHub. Kind 7 fills in a KeyBinding's flags, kind 8 applies
 * submitted text to whichever client input is active, and kinds 9 to 11 update a LinkSession. Kind
 * 12 applies a typeface, and any other kind runs a cache loader job.
 */
package credentials.playservices.tasks;

import app.cache.CacheManager;
import app.cache.CacheNetwork;
import app.welbelio.WelbeLio;
import app.journal.GameClient;
import app.client.TypefaceApplier;
import app.client.WidgetDefinition;
import app.runtime2.SeasonHelper;
import app.errors.ErrorHolder;
import app.keyinput.KeyBinding;
import app.input.ObmedexInputProcessor;
import app.input.ObmedexRuntime;
import app.session.AccountServiceException;
import app.session.DeviceAuthorization;
import app.session.LinkSession;
import app.tasks.CallbackHub;
import cache2.AuthBase;
import handlers.CredentialResultHandler;
import keybindings.KeyBindings;
import app.worldmap.WorldMap;

import android.graphics.Typeface;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import auth.CredentialCallback;
import auth.ResponseHolder;

import credentials.playservices.model.FailureResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Runs one of several deferred actions, selected by kind.
 *
 * <p>The actions cover credential callbacks, key binding lookups,
 * submitted text input, link session updates, typeface application
 * and cache loader jobs.</p>
 */
public final class TaskDispatcher implements Runnable {
	public final Object target;
	public final Object payload;
	public final int kind;

	public TaskDispatcher(Object target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				CredentialProviderPlayServicesImpl.$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o((CredentialCallback)target, (ErrorHolder)payload);
				return;
			case 1:
				CredentialProviderPlayServicesImpl.$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I((CredentialCallback)target, (Exception)payload);
				return;
			case 2:
				((CredentialResultHandler)target).onError(payload);
				return;
			case 3:
				((CredentialResultHandler)target).onSuccess((ResponseHolder)payload);
				return;
			case 4:
				((CredentialResultHandler)((CallbackHub)target).callback()).onError((FailureResult)payload);
				return;
			case 5:
				((CredentialResultHandler)((CallbackHub)target).callback()).onSuccess((ResponseHolder)payload);
				return;
			case 6: {
				// Unwraps the exception from the ErrorHolder, so the handler receives the
				// exception itself rather than the holder.
				Exception e = ((ErrorHolder)payload).exception;
				((CredentialResultHandler)((CallbackHub)target).callback()).onError(e);
				return;
			}
			case 7: {
				ObmedexInputProcessor self = (ObmedexInputProcessor)target;
				KeyBinding result = (KeyBinding)payload;
				GameClient client = self.game;
				int keyCode = result.id;
				int s = result.group;
				client.getClass();
				boolean enabled = SeasonHelper.isReady() && client.isKeyAllowed(keyCode, s);
				client = self.game;
				int keyId = result.id;
				int c = result.group;
				client.getClass();
				// repeating needs debug mode, no overlay, no chat focus, dialogMode -1 and
				// isKeyAllowed returning false for the same id and group that enabled tested.
				boolean repeating = SeasonHelper.isReady() && GameClient.debugMode && !client.isOverlayActive()
					&& !client.chatFocused && client.dialogMode == -1 && !client.isKeyAllowed(keyId, c);
				WorldMap map = GameClient.worldMap;
				// The map becomes the binding's target only when it exists and isInsideMap accepts
				// the binding's id and group; otherwise target is null.
				WorldMap hit = map != null && map.isInsideMap(result.id, result.group) ? map : null;
				result.enabled = enabled;
				result.repeating = repeating;
				result.target = hit;
				result.active = true;
				return;
			}
			case 8: {
				ObmedexInputProcessor input = (ObmedexInputProcessor)target;
				String text = (String)payload;
				input.getClass();
				GameClient cli;
				// Logging needs debug mode, WelbeLio enabled and some text input open, and records
				// a fingerprint of the text plus the input state.
				if (GameClient.debugMode && WelbeLio.enabled) {
					cli = input.game;
					if (cli.isNormalChatOpen() || cli.promptActive || cli.inputMode != 0 || cli.isInputDialogOpen()) {
						WelbeLio.recordEvent("input.ime.submit", WelbeLio.fingerprintText(text) +
							" inputDialog=" + input.game.inputMode +
							" prompt=" + input.game.promptActive +
							" normalChat=" + input.game.isNormalChatOpen());
					}
				}
				cli = input.game;
				int i;
				int code;
				// A pending key binding takes the first typed character as its key
				if (KeyBindings.pendingAction >= 0) {
					// Null or empty text falls back to 66; a negative result from charToKeyCode
					// cancels the binding instead. Either path clears multiTouch and skips all
					// other input handling.
					int keyCode = 66;
					if (text != null && !text.isEmpty()) {
						keyCode = ObmedexInputProcessor.charToKeyCode(text.charAt(0));
					}
					if (keyCode >= 0) {
						KeyBindings.bindPendingKey(keyCode, cli);
					} else {
						KeyBindings.cancelBinding(cli);
					}
					input.multiTouch = false;
					return;
				}
				// A set multiTouch flag swallows exactly this one submission and resets itself.
				if (input.multiTouch) {
					input.multiTouch = false;
					return;
				}
				cli.getClass();
				if (text == null) {
					text = "";
				}
				// Branches are tried in order, so an open input dialog wins over a prompt, and
				// chat text is set only when no earlier mode matched.
				if (GameClient.debugMode || cli.textHandler == null) {
					int src;
					if (cli.isInputDialogOpen()) {
						WidgetDefinition w = cli.currentWidget();
						// The target line is w.depth clamped into the bounds of textLines, and
						// shadowColor is set to the sanitized length.
						int ind = GameClient.clampIndex(w.depth, 0, w.textLines.length - 1);
						String sanitized = GameClient.sanitize(text, 127, 2048);
						w.textLines[ind] = new StringBuilder(sanitized);
						w.shadowColor = sanitized.length();
						w.wrapText = true;
					} else if (cli.promptActive || cli.inputMode == 4) {
						i = cli.fieldType;
						// Field types 1, 2, 4, 5, 6 and 8 pass 12 as sanitize's last argument and
						// every other type passes 200; for example fieldType 3 gives 200.
						cli.inputText = GameClient.sanitize(text, 256, ((i < 1 || i > 2) && (i < 4 || i > 6) && i != 8) ? 200 : 12);
						if (cli.inputMode == 3) {
							cli.needsRedraw = true;
							cli.refreshInput();
							cli.onInputChanged();
							if (cli.maxLength == 50000) {
								cli.submitMaxInput();
							}
						}
					} else if (cli.inputMode == 1) {
						if (text.length() == 0) {
							cli.searchText = "";
						} else {
							// Digits are kept; k, m and b append 3, 6 and 9 zeros
							StringBuilder sb = new StringBuilder(Math.min(text.length(), 10));
							// Output stops at 10 characters, suffix zeros included, and other
							// characters are dropped; for example "12k" gives "12000", while "12b"
							// gives "1200000000" with only 8 zeros.
							for (i = 0; i < text.length() && sb.length() < 10; i++) {
								code = text.charAt(i);
								src = 0;
								if (code >= 48 && code <= 57) {
									sb.append((char)code);
								} else if (code == 107 || code == 75) {
									while (src < 3 && sb.length() < 10) {
										sb.append('0');
										src++;
									}
								} else if (code == 109 || code == 77) {
									while (src < 6 && sb.length() < 10) {
										sb.append('0');
										src++;
									}
								} else if (code == 98 || code == 66) {
									while (src < 9 && sb.length() < 10) {
										sb.append('0');
										src++;
									}
								}
							}
							cli.searchText = sb.toString();
						}
					} else if (cli.inputMode == 2 || cli.inputMode == 5 || cli.inputMode == 6) {
						cli.searchText = GameClient.sanitize(text, 122, 12);
					} else if (cli.isChatOpen() && (!GameClient.chatOnly || cli.isNormalChatOpen())) {
						String s = GameClient.sanitize(text, 255, 200);
						int spaces;
						// Counts leading spaces only, not other whitespace; for example "  hi"
						// becomes "hi".
						for (spaces = 0; spaces < s.length() && s.charAt(spaces) == ' '; spaces++) {}
						cli.chatText = spaces != 0 ? s.substring(spaces) : s;
					}
				} else if (cli.numericInput.isTextPending()) {
					if (cli.numericInput.isNumericMode()) {
						if (cli.useNamePolicy) {
							cli.numericText = AuthBase.normalize(text);
						} else {
							StringBuilder sb = new StringBuilder(Math.min(text.length(), 6));
							for (i = 0; i < text.length() && sb.length() < 6; i++) {
								code = text.charAt(i);
								if (code >= 48 && code <= 57) {
									sb.append((char)code);
								}
							}
							cli.numericText = sb.toString();
						}
					}
				} else {
					cli.textHandler.setText(text);
				}
				// Reached by every branch above, including a numeric input that ignored the text.
				// Debug mode with input mode 3 or 4 notifies the UI thread instead of requesting a
				// redraw; both paths set inputDirty.
				cli.committedInput = cli.draftInput;
				if (GameClient.debugMode) {
					i = cli.inputMode;
					if (i == 3 || i == 4) {
						ObmedexRuntime.notifyUiThread();
						GameClient.inputDirty = true;
						return;
					}
				}
				cli.requestRedraw(10, 10, 0);
				GameClient.inputDirty = true;
				return;
			}
			case 9: {
				LinkSession session = (LinkSession)target;
				DeviceAuthorization auth = (DeviceAuthorization)payload;
				session.pendingSession = auth;
				session.state = 3;
				session.idle = false;
				session.clock.getClass();
				// The next retry is due intervalMillis after now; an interval of 5000 schedules it
				// 5 seconds ahead.
				session.nextRetryTime = System.currentTimeMillis() + auth.intervalMillis;
				String uri = auth.verificationUri;
				((GameClient)session.reporter.host).showVerificationUri(uri);
				return;
			}
			case 10: {
				LinkSession self = (LinkSession)target;
				List copy = (List)payload;
				self.getClass();
				// Copying into a new list before wrapping keeps later changes to the payload list
				// out of characters.
				self.characters = Collections.unmodifiableList(new ArrayList(copy));
				self.pendingCharacterIds.clear();
				self.loadInProgress = false;
				self.charactersLoaded = true;
				self.connecting = false;
				self.clearStatus();
				// A reload requested during the load starts only after the loading flags and
				// status are reset.
				if (self.pendingReload) {
					self.pendingReload = false;
					self.startLoad();
				}
				return;
			}
			case 11: {
				LinkSession link = (LinkSession)target;
				AccountServiceException residue = (AccountServiceException)payload;
				link.idle = false;
				// Only auth failures sign out, but every failure replaces the status message.
				if (LinkSession.isAuthFailure(residue)) {
					link.signOut();
				}
				link.statusMessage = LinkSession.messageFor(residue);
				return;
			}
			case 12:
				((TypefaceApplier)target).applyTypeface((Typeface)payload);
				return;
			default: {
				CacheManager self2 = (CacheManager)target;
				Runnable job = (Runnable)payload;
				Set<Thread> threads = self2.loaderThreads;
				// The finally block removes this thread from loaderThreads and clears its canceled
				// state even if the job throws; the exception still propagates.
				try {
					job.run();
				} finally {
					threads.remove(Thread.currentThread());
					CacheNetwork.clearCanceled(Thread.currentThread());
				}
				return;
			}
		}
	}
}
