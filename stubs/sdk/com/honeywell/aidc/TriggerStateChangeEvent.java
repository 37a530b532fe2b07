/* Stand-in for the Honeywell AIDC SDK, which no registry serves: only the members this app calls. */
package com.honeywell.aidc;

public final class TriggerStateChangeEvent {
}
