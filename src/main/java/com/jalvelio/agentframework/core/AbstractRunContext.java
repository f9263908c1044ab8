/*
 * Base run context holding the context type, the client edition and a default binary protocol port
 * chosen from the edition. A static factory picks the concrete subclass for FOREGROUND or SERVICE,
 * and the service and foreground checks defer to the type enum.
 */
package com.jalvelio.agentframework.core;

public abstract class AbstractRunContext implements RunContextI {
  private static final int DEFAULT_SE_PORT = 10000;
  private static final int DEFAULT_DL_PORT = 10100;
  private final ClientEdition edition;
  private final int defaultBinaryProtocolPort;
  private final Type type;
  
  protected AbstractRunContext(Type type, ClientEdition edition) {
    if (type == null)
      throw new IllegalArgumentException("Context type is required");
    
    this.type = type;
    this.edition = edition;
    // Server editions get port 10000 and all others 10100; edition is dereferenced here, so it
    // must be non-null even though only type is checked.
    defaultBinaryProtocolPort = edition.isServer() ? DEFAULT_SE_PORT : DEFAULT_DL_PORT;
  }

  static protected AbstractRunContext getInstance(Type type, ClientEdition edition) {
    if (type == null)
      throw new IllegalArgumentException("Run context type may not be null");

    switch (type) {
      case FOREGROUND:
        return new GUIFrameworkContext(type, edition);

      case SERVICE:
        return new ServiceFrameworkContext(type, edition);

      default:
        throw new IllegalArgumentException("Unknown run context type: " + type);
    }
  }

  @Override
  public boolean isService() {
    return type.isService();
  }
  
  @Override
  public boolean isForeground() {
    return type.isForeground();
  }
  
  @Override
  public ClientEdition getEdition() {
    return edition;
  }

  @Override
  public int getDefaultBinaryProtocolPort() {
    return defaultBinaryProtocolPort;
  }

  /**
   * Both nested subclasses only pass their arguments to the base constructor and differ in nothing
   * but their class.
   */
  private static class GUIFrameworkContext extends AbstractRunContext {
    private GUIFrameworkContext(Type type, ClientEdition edition) {
      super(type, edition);
    }
  }

  private static class ServiceFrameworkContext extends AbstractRunContext {
    private ServiceFrameworkContext(Type type, ClientEdition edition) {
      super(type, edition);
    }
  }

}
