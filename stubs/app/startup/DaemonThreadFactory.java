/*
 * Part of the androidx.profileinstaller stand-in (see ProfileInstallTask): the executor that
 * install reports on, running each task on its own daemon thread.
 */
package app.startup;

import java.util.concurrent.Executor;

public final class DaemonThreadFactory implements Executor {
    @Override
    public void execute(Runnable task) {
        Thread thread = new Thread(task, "ProfileInstaller");
        thread.setDaemon(true);
        thread.start();
    }
}
