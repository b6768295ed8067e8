// Stand-in (stubs/) for Paper's DialogInput: a text field with a key, label, initial value and limits.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, Component label, String initial, int maxLength, int width) {

    /**
     * Only text inputs exist here. Paper's DialogInput also offers boolean, single-option and
     * number-range inputs.
     */
    public static TextBuilder text(String key, Component label) {
        return new TextBuilder(key, label);
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public TextBuilder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public TextBuilder width(int width) {
            this.width = width;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, initial, maxLength, width);
        }
    }
}
