package com.jalvelio.ui.capita;

/**
 * Posted when the Capita configuration was removed or no module is licensed any more; the backup
 * view drops its Capita tabs.
 */
public class RemoveCapitaConfigEvent {
}
