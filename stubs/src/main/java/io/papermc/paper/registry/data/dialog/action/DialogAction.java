// Stand-in (stubs/) for Paper's DialogAction: a custom click that hands the response to a callback,
// at most as many times as its options allow.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final Callback callback;
    private int usesLeft;

    private DialogAction(Callback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.usesLeft = options.uses();
    }

    public static DialogAction customClick(Callback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** The player clicked the button (called by the stand-in console). */
    public void click(DialogResponseView response, Audience audience) {
        if (usesLeft == ClickCallback.UNLIMITED_USES || usesLeft-- > 0) {
            callback.accept(response, audience);
        }
    }

    @FunctionalInterface
    public interface Callback {
        void accept(DialogResponseView response, Audience audience);
    }
}
