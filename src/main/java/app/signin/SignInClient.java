/*
 * Configures a Google Play services sign-in connection. The constructor copies the caller's
 * GoogleSignInOptions, or starts empty when they are null, adds the scopes from ClientSettings,
 * adjusts the scope set, and builds a new options object with a fresh session id. The overrides
 * return the service descriptor and start action strings and wrap a returned binder in a
 * SignInProxy.
 */
package app.signin;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import app.api.ConnectionCallbacks;
import app.base.IdGenerator;
import app.client.ClientSettings;

import auth.signin.SignInOptionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SignInClient extends com.google.android.gms.common.internal.a_2 {
   public final GoogleSignInOptions options;

   public SignInClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions signInOptions, ConnectionCallbacks connectedCallbacks, ConnectionCallbacks failedCallbacks) {
      super(
         context, looper, 91, settings, connectedCallbacks, failedCallbacks
      );
      SignInOptionsBuilder builder;
      // Every field of the given options is copied into the builder; with null options only empty
      // scopes and extensions are set.
      if (signInOptions != null) {
         builder = new SignInOptionsBuilder();
         builder.scopes = new HashSet<>();
         builder.extensions = new HashMap<>();
         ArrayList optionScopes = signInOptions.c;
         builder.scopes = new HashSet<>(optionScopes);
         builder.serverAuthCodeRequested = signInOptions.f;
         builder.forceCodeForRefreshToken = signInOptions.g;
         builder.idTokenRequested = signInOptions.e;
         builder.serverClientId = signInOptions.h;
         builder.account = signInOptions.d;
         builder.hostedDomain = signInOptions.i;
         builder.extensions = GoogleSignInOptions.c(signInOptions.j);
         builder.logSessionId = signInOptions.k;
      } else {
         builder = new SignInOptionsBuilder();
         builder.scopes = new HashSet<>();
         builder.extensions = new HashMap<>();
      }

      // A new session id always replaces any copied from the given options.
      builder.logSessionId = IdGenerator.newSessionId();
      Set settingsScopes = (Set)settings.scopes;
      // Each settings scope is added to the builder's set, which drops duplicates.
      if (!settingsScopes.isEmpty()) {
         Iterator iterator = settingsScopes.iterator();

         while(iterator.hasNext()) {
            Scope scope = (Scope)iterator.next();
            Scope[] extraScopes = new Scope[0];
            HashSet requested = builder.scopes;
            requested.add(scope);
            requested.addAll(Arrays.asList(extraScopes));
         }
      }

      Scope replacingScope = GoogleSignInOptions.o;
      HashSet scopes = builder.scopes;
      // When the set holds scope o, scope n is removed; n alone is left as it is.
      if (scopes.contains(replacingScope)) {
         Scope replacedScope = GoogleSignInOptions.n;
         if (scopes.contains(replacedScope)) {
            scopes.remove(replacedScope);
         }
      }

      // With an id token requested, scope m is added when there is no account or the set already
      // has scopes; for example id token on, no account and no scopes still adds m.
      if (builder.idTokenRequested && (builder.account == null || !scopes.isEmpty())) {
         scopes.add(GoogleSignInOptions.m);
      }

      // The final options use version 3 and a new list built from the adjusted scope set.
      this.options = new GoogleSignInOptions(
         3,
         new ArrayList<Scope>(scopes),
         builder.account,
         builder.idTokenRequested,
         builder.serverAuthCodeRequested,
         builder.forceCodeForRefreshToken,
         builder.serverClientId,
         builder.hostedDomain,
         builder.extensions,
         builder.logSessionId
      );
   }

   @Override
   public final int k() {
      return 12451000;
   }

   @Override
   public final IInterface n(IBinder binder) {
      // A null binder yields no interface.
      if (binder == null) {
         return null;
      } else {
         // An object from the same process is reused when it is already a SignInProxy; otherwise
         // the remote binder is wrapped in a new proxy with the same descriptor.
         IInterface local = binder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
         return (IInterface)(local instanceof SignInProxy
            ? (SignInProxy)local
            : new SignInProxy(binder, "com.google.android.gms.auth.api.signin.internal.ISignInService", 0));
      }
   }

   @Override
   public final String r() {
      return "com.google.android.gms.auth.api.signin.internal.ISignInService";
   }

   @Override
   public final String s() {
      return "com.google.android.gms.auth.api.signin.service.START";
   }
}
