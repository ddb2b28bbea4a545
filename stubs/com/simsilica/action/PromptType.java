/* Stand-in for the unserved com.simsilica.action library: the prompt kinds, written from their callers. */
package com.simsilica.action;

/**
 *  How a prompt sent to the player is meant to be shown.
 */
public enum PromptType {
    /** A short message shown in the message area. */
    Message,
    /** A dialog with text and options. */
    Dialog,
    /** A list of options. */
    List,
    /** A radial menu of options. */
    Radial,
    /** The text shown next to the crosshair for the default action. */
    Flyover
}
