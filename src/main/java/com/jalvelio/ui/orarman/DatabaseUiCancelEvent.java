/*
 * Empty marker event that the controller's cancel posts on its event bus after clearing the form.
 */
package com.jalvelio.ui.orarman;

class DatabaseUiCancelEvent {}
