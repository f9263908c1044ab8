package com.jalvelio.agentframework.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Service manager / locator
 */
public class Manager {
  private static final Logger LOGGER = LoggerFactory.getLogger(Manager.class);
  private static Manager instance;
  private final Map<Class<?>, Object> objectRegistry=new HashMap<>();
  
  private Service service;
  private CoreFactory coreFactory;
  
  // shutdown
  private final Object lock=new Object();
  private Set<Runnable> shutDownTasks;
  
  /**
   * Don't instantiate directly; Use getInstance();
   */
  private Manager() {
    // Hide
  }
  
  /**
   * @return The singleton instance
   */
  public static synchronized Manager getInstance() {
    // Created lazily on the first call, then always the same instance.
    if (instance == null)
      instance = new Manager();

    return instance;
  }
  
  /**
   * Retrieves a service that's registered in this JVM or available from the service.
   * 
   * <p>Locally registered objects are returned first; otherwise the service object is retrieved from the service locator. The method
   * throws an IllegalStateException if not running in the service context.
   * 
   * @param <T>
   *          service that can be retrieved
   * @param cl
   *          class of the service to retrieve
   * @return Service object, might be null
   */
  public <T> T get(Class<T> cl) {
    // Locally registered objects win over the service. Lookups by name skip the local registry.
    Object o=objectRegistry.get(cl);
    
    if (o!=null)
      return cl.cast(o);
    else if (getContext().isService()) {
      try {
        return service.get(cl);
      } catch (NoSuchBeanDefinitionException e) {
        // A missing bean is logged and reported as null instead of thrown.
        LOGGER.error("Could not find requested bean", e);
        return null;
      }
    } else
      throw new IllegalStateException("No lookup service registered for the GUI process.");
  }

  /**
   * Retrieves a named service from the service locator.
   * 
   * <p>The method throws an IllegalStateException if not running in the service context.
   * 
   * @param <T>
   *          service that can be retrieved
   * @param name
   *          service name
   * @param cl
   *          class of the service to retrieve
   * @return Service object, might be null
   */
  public <T> T get(String name, Class<T> cl) {
    if (getContext().isService())
      return service.get(name, cl); // NOSONAR
    else
      throw new IllegalStateException("No lookup service registered for the GUI process.");
  }

  /**
   * Returns the core factory
   * @return the core factory
   */
  public CoreFactory getCoreFactory() {
    if(coreFactory==null)throw new IllegalStateException("No core factory set up yet");
    return coreFactory;
  }
  
  /**
   * Shortcut for core factory context retrieval
   * 
   * @return RunContextI
   */
  public RunContextI getContext() { // NOSONAR
    return getCoreFactory().getContext(); // NOSONAR
  }
  
  /**
   * Returns the edition the client is running at.
   * 
   * @see ClientEditionService
   */
  public static ClientEdition getEdition() {
    // Always ESE. The manifest value held by ClientEditionService is not consulted here.
    return ClientEdition.ESE;
  }
  
  /**
   * Checks if the client is a server edition
   * @return true if the edition is a server edition
   */
  public static  boolean isServerEdition(){
    ClientEdition edition=getEdition();
    return edition!=null && edition.isServer(); 
  }
  
  /**
   * Registers the specified service implementation
   * 
   * @param type
   *          service type
   * @param impl
   *          service implementation
   */
  public void register(Class<?> type, Object impl) {
    // A type can be registered only once; a second registration throws instead of replacing.
    Object g=objectRegistry.get(type);
    if(g!=null)throw new IllegalStateException(String.format("A service of type [%s] is already registered.",type.getName()));
    objectRegistry.put(type, impl);
  }
    
  /**
   * Registers a service instance.
   * 
   * @param service
   *          service instance
   */
  public void registerService(Service service) {
    if (service == null)
      throw new IllegalArgumentException("Service argument may not be null");

    // Registering the same instance again is allowed; a different one throws.
    if (this.service != null && this.service != service)
      throw new IllegalStateException("A service instance has already been registered");

    this.service = service;
  }
  
  /**
   * Sets the core factory
   * @param factory
   *          core factory
   */
  public void setCoreFactory(CoreFactory factory){
    if (factory == null)
      throw new IllegalArgumentException("Core factory argument is required");
    
    // Same rule as registerService: repeat calls are allowed only with the same factory.
    if(coreFactory!=null && coreFactory!=factory)throw new IllegalStateException("Core factory is already set");
    coreFactory=factory;
  }
  
  /**
   * Adds a shut down task
   * 
   * <p>If this is the first shutdown task to be added the shutdown thread will be registered as a shutdown hook.
   * 
   * @param task
   *          runnable object containing the actions to be performed
   */
  public void addShutDownTask(Runnable task) {
    synchronized (lock) {
      // The hook is added once, together with the set. Being a HashSet, it runs each distinct task
      // once, in no defined order.
      if (shutDownTasks == null) {
        shutDownTasks = new HashSet<>(5);
        
        Runtime.getRuntime().addShutdownHook(shutDownThread);
      }
      
      shutDownTasks.add(task);
    }
  }
  
  /**
   * Performs shutting down sequence
   */
  public void shutDown() {
    synchronized (lock) {
      if (shutDownTasks == null)
        return;

      for(Runnable task:shutDownTasks) {
        try {
          task.run();
        } catch (Throwable e) {
          LOGGER.error("Shut down task failed", e);
        }
      }
      // Cleared so the shutdown hook finds nothing left to run after an explicit shutDown.
      shutDownTasks.clear();
    }
  }
  

  /**
   * Runs the tasks still registered when the JVM exits. A task failing with an Exception is logged
   * and the rest still run.
   */
  private Thread shutDownThread = new Thread("ShutdownThread") {
    @Override
    public void run() {
      synchronized (lock) {
        if (shutDownTasks == null)
          return;
        
        for (Runnable task : shutDownTasks) {
          try {
            task.run();
          } catch (Exception e) {
            LOGGER.error("Shutdown task failed", e);
          }
        }
      }
    }
  };
  
 
}
