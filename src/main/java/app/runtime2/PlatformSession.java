/*
 * Installs this platform's callbacks, vault, key service and keyboard into process-wide static
 * slots, and removes them again on close. activate() sets SeasonHelper.state to 2, points
 * Compartment.listener at the callbacks and clears its cache, then sets AccountCrypto.vault,
 * Registry.handler and ObmedexRuntime.activity. close() cancels the key service, puts
 * Registry.defaultVault back as handler and clears the keyboard. Both methods are synchronized and
 * both bump ObmedexRuntime.postCounter.
 */
package app.runtime2;

import app.android.SoftKeyboard;

import app.base.AccountCrypto;
import app.base.BuildListener;
import app.base.Compartment;
import app.base.DeviceKeyService;
import app.base.DeviceVault;
import app.base.Registry;

import app.input.ObmedexRuntime;

public final class PlatformSession implements AutoCloseable {
   public final String platform;
   public final BuildListener callbacks;
   public final DeviceVault storage;
   public final DeviceKeyService connection;
   public final SoftKeyboard settings;
   /**
    * Set by activate and cleared by close; each method checks it first, so a repeated call does
    * nothing until the opposite call has run.
    */
   public boolean active;

   public PlatformSession(BuildListener callbacks, DeviceVault storage, DeviceKeyService connection, SoftKeyboard settings) {
      this.platform = "android";
      this.callbacks = callbacks;
      this.storage = storage;
      this.connection = connection;
      this.settings = settings;
   }

   @Override
   public final synchronized void close() {
      if (this.active) {
         this.connection.cancel();
         Registry.handler = Registry.defaultVault;
         ObmedexRuntime.activity = null;
         ObmedexRuntime.postPending = false;
         // postCounter grows on every activate and every close, so each switch produces a new
         // value.
         ObmedexRuntime.postCounter += 1L;
         this.active = false;
      }
   }

   public final synchronized void activate() {
      if (!this.active) {
         String name = this.platform;
         synchronized (SeasonHelper.class) {
            // The constructor always sets platform to "android", so this check passes for every
            // instance; it runs under the SeasonHelper lock together with the state write.
            if (name == null || name.trim().isEmpty()) {
               throw new IllegalArgumentException("invalid platform adapter");
            }

            // State 2 makes SeasonHelper.isReady return true without looking at GlContext.
            SeasonHelper.state = 2;
         }

         synchronized (Compartment.class) {
            Compartment.listener = this.callbacks;
            Compartment.cache.clear();
         }

         synchronized (AccountCrypto.class) {
            AccountCrypto.vault = this.storage;
         }

         Registry.handler = this.connection;
         ObmedexRuntime.activity = this.settings;
         ObmedexRuntime.postPending = false;
         ObmedexRuntime.postCounter += 1L;
         this.active = true;
      }
   }
}
