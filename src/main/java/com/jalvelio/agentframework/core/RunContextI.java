package com.jalvelio.agentframework.core;

/**
 * Executable run context; either foreground as front-end or background as service
 */
public interface RunContextI {
  /**
   * Client run context type
   */
  static public enum Type {
    /**
     * Front-end run context
     */
    FOREGROUND {
      public boolean isService() {
        return false;
      }
    },
    SERVICE {
      public boolean isService() {
        return true;
      }
    };
    
    public abstract boolean isService();
    
    /**
     * Foreground is always the negation of isService.
     */
    public boolean isForeground() {
      return !isService();
    }
  }

  /**
   * Interface fields are implicitly public static final, so this is a constant false.
   */
  static boolean V5_INDEX_FORMAT = false;
  
  boolean isService();
  
  /**
   * Client runs in foreground mode.
   * 
   * @return true if running in the foreground
   */
  boolean isForeground();
  
  ClientEdition getEdition();
  
  int getDefaultBinaryProtocolPort();
  
}
