/*
 * States an index entry can be in, four of them errors; changeTo ranks the errors so a lesser
 * error does not replace a graver one.
 */
package com.jalvelio.index;

public enum IndexEntryState {
  REST,
  META,
  CHANGED,
  SCAN_ERROR,
  META_ERROR,
  PROCESS_ERROR,
  SERVER_ERROR;

  // A more severe error state is kept when a lesser error is requested.
  public IndexEntryState changeTo(IndexEntryState state) {
    // Ranking is SERVER_ERROR over PROCESS_ERROR over META_ERROR over SCAN_ERROR; for example
    // META_ERROR.changeTo(SCAN_ERROR) stays META_ERROR, while a request for REST, META or CHANGED
    // is always returned as it is, even from SERVER_ERROR.
    if (state == (IndexEntryState.PROCESS_ERROR)) {
      if (this == SERVER_ERROR) {
        return this;
      }
    } else if (state == (IndexEntryState.META_ERROR)) {
      if (this == PROCESS_ERROR) {
        return this;
      } else if (this == SERVER_ERROR) {
        return this;
      }
    } else if (state == (IndexEntryState.SCAN_ERROR)) {
      if (this == PROCESS_ERROR) {
        return this;
      } else if (this == SERVER_ERROR) {
        return this;
      } else if (this == META_ERROR) {
        return this;
      }
    }
    return state;
  }
}
