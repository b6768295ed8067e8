// Stand-in (stubs/) for Paper's ActionButton: a labelled dialog button and the action it runs.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's ActionButton, this record has no tooltip.
 */
public record ActionButton(Component label, int width, DialogAction action) {

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final Component label;
        private int width = 150;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, width, action);
        }
    }
}
