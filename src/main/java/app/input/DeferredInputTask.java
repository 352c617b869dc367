/*
 * Delivers input-method text to the game client only while it belongs to the latest post:
 * postPending must be set, postCounter must equal this task's id, and the game must accept text
 * input. Confirmed text is logged and committed, and unconfirmed text replaces the composition
 * text. A task whose id no longer matches postCounter is dropped silently.
 */
package app.input;

public final class DeferredInputTask implements Runnable {
    public final ObmedexInputProcessor client;
    public final long id;
    public final boolean confirmed;
    public final String text;

    public DeferredInputTask(
            ObmedexInputProcessor uiClient, long id, boolean confirmed, String text) {
        this.client = uiClient;
        this.id = id;
        this.confirmed = confirmed;
        this.text = text;
    }

    @Override
    public void run() {
        ObmedexInputProcessor uiClient = this.client;
        long id = this.id;
        boolean confirmed = this.confirmed;
        String s = this.text;
        if (ObmedexRuntime.postPending
                && ObmedexRuntime.postCounter == id
                && uiClient.game.acceptsTextInput()) {
            if (confirmed) {
                uiClient.logImeSubmit(s);
                uiClient.game.submitInput(s);
            } else uiClient.game.setCompositionText(s);
        }
    }
}
