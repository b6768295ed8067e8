/*
 * One request for a line of text: the dialog file to style it by, the texts shown in a native
 * dialog, the value the field starts with, and the hint sent when the prompt goes to chat.
 */
package me.norrerio.foDropBooster.input;

public record InputPrompt(
        String dialogId,
        String title,
        String body,
        String fieldLabel,
        String currentValue,
        String format,
        String chatPrompt,
        int maxLength
) {
}
