/*
 * Result of an activation. On success it carries the booster and the key "activated"; on failure
 * it carries only a message key.
 */
package me.norrerio.foDropBooster.booster;

public record ActivationResult(boolean success, String messageKey, ActiveBooster booster) {
    public static ActivationResult success(ActiveBooster booster) {
        return new ActivationResult(true, "activated", booster);
    }

    public static ActivationResult fail(String messageKey) {
        return new ActivationResult(false, messageKey, null);
    }
}
