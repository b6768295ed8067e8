// Stand-in (stubs/) for Paper's DialogType: a confirmation dialog with a yes and a no button.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public record DialogType(ActionButton yesButton, ActionButton noButton) {
    public static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new DialogType(yesButton, noButton);
    }
}
