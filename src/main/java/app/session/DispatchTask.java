/*
 * Applies one update to a LinkSession, chosen by an action code. Each code either sets the owner's
 * status fields or calls one of its methods, and any code outside 0 to 6 starts loading.
 */
package app.session;

import app.client.GameClient;

public final class DispatchTask implements Runnable {
   public final int action;
   public final LinkSession owner;

   public DispatchTask(LinkSession owner, int action) {
      this.action = action;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch(this.action) {
         case 0:
            this.owner.statusMessage = "Signed out here. Website revocation could not be confirmed.";
            return;
         case 1:
            this.owner.authorized = false;
            this.owner.statusMessage = "Secure storage unavailable. Sign-in lasts for this client session.";
            return;
         case 2:
            this.owner.state = 4;
            this.owner.statusMessage = "";
            return;
         case 3:
            // Holding the owner's lock keeps the pending request from changing between the null
            // check and reading its link. The break leaves the switch, so this case never falls
            // into case 4.
            synchronized(this.owner) {
               if (this.owner.pendingSession != null) {
                  DeviceAuthorization session = this.owner.pendingSession;
                  GameClient client = (GameClient)this.owner.reporter.target;
                  String uri = session.verificationUri;
                  client.openUri(uri);
               }
               break;
            }
         case 4:
            this.owner.expirePending();
            break;
         case 5:
            this.owner.restart();
            break;
         case 6:
            this.owner.retryIfIdle();
            break;
         default:
            this.owner.startLoad();
      }
   }
}
