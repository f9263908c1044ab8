package com.jalvelio.shared.progress;

/**
 * The thread-safe {@link com.jalvelio.util.stream.ProgressImpl} as a {@link Progress}.
 */
public class ProgressImpl extends com.jalvelio.util.stream.ProgressImpl implements Progress {
}
