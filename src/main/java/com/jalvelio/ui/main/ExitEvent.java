package com.jalvelio.ui.main;

/**
 * Posted when the user asks to leave the program, from the window's close button or the menu.
 */
class ExitEvent {
}
