/*
 * Three load stages of an entry: unloaded, loading, loaded.
 */
package com.jalvelio.ui.files;

enum LoadState {

  UNLOADED, LOADING, LOADED;

}
