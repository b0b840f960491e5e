package io.selrera.lib.loopj;

/**
 * Handle of a pending request. FlicButton keeps a field of this type but makes no request through
 * it yet, so it has no members.
 */
public class RequestHandle {
}
