/*
 * Creates threads for the cache executors, naming each by the integer kind code given at
 * construction and marking every thread daemon so none keeps the JVM from exiting.
 */
package app.cache.contiguous;

import java.util.concurrent.ThreadFactory;

/** Named daemon-thread factory for the cache executors. */
public final class DaemonThreadFactory implements ThreadFactory {
    
	public final int name;

	public DaemonThreadFactory(int kind) {
		this.name = kind;
	}

	@Override
	public Thread newThread(Runnable task) {
		switch(name) {
		case 0:
			Thread commit = new Thread(task, "Cache-record-commit");
            commit.setDaemon(true);
            return commit;
		case 1 :
			Thread character = new Thread(task, "acme-character-cache");
            character.setDaemon(true);
            return character;
		case 2 :
			Thread accountlogin = new Thread(task, "acme-account-login");
            accountlogin.setDaemon(true);
            return accountlogin;
		}
		// Kinds other than 0, 1 and 2, negatives included, fall through to this default name.
		Thread account = new Thread(task, "acme-account-heads");
        account.setDaemon(true);
        return account;
	}
}
