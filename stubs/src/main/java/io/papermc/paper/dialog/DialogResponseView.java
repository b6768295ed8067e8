// Stand-in (stubs/) for Paper's DialogResponseView: the values a player entered in a dialog's inputs.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
}
