// Stand-in (stubs/) for Paper's DialogBase: a dialog's title, body, inputs and closing behaviour.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's DialogBase, this record has no external title.
 */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs, boolean canCloseWithEscape,
                         boolean pause, DialogAfterAction afterAction) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public enum DialogAfterAction {
        CLOSE, NONE, WAIT_FOR_RESPONSE
    }

    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public Builder canCloseWithEscape(boolean value) {
            this.canCloseWithEscape = value;
            return this;
        }

        public Builder pause(boolean value) {
            this.pause = value;
            return this;
        }

        public Builder afterAction(DialogAfterAction value) {
            this.afterAction = value;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs, canCloseWithEscape, pause, afterAction);
        }
    }
}
