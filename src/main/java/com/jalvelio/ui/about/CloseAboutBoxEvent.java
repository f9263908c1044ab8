package com.jalvelio.ui.about;

/**
 * Posted by the about box's OK button; the open about box closes.
 */
class CloseAboutBoxEvent {
}
