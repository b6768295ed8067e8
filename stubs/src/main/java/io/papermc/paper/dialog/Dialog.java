// Stand-in (stubs/) for Paper's Dialog: a dialog built from a base (title, body, inputs) and a type
// (its buttons), which a player is shown through Adventure's Audience.showDialog.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public static final class Factory {
        private final Builder builder = new Builder();

        public Builder empty() {
            return builder;
        }
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
