package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.util.invoke.itql.IterableI;

import java.net.Socket;

/**
 * Manager.get(Class) catches NoSuchBeanDefinitionException from get(Class) and returns null.
 * Manager.get(String, Class) passes results and exceptions through unchanged.
 */
public interface Service {
  String getVersion();
  
  String getBinaryProtocolHost();
  
  int getBinaryProtocolPort();
  
  void newConnection(Socket socket);
  
  IterableI<Task> getTasks(); // NOSONAR
  
  /**
   * Retrieves a service from the service locator
   * 
   * <p>The service object is retrieved directly from the service locator by its class.
   * 
   * @param <T>
   *          service that can be retrieved
   * @param cl
   *          class of the service to retrieve
   * @return Service object
   */
  public <T> T get(Class<T> cl);

  /**
   * Retrieves a service from the service locator
   * 
   * <p>The service object is retrieved directly from the service locator.
   * 
   * @param <T>
   *          service that can be retrieved
   * @param name
   *          service name
   * @param cl
   *          class of the service to retrieve
   * @return Service object, might be null
   */
  public <T> T get(String name, Class<T> cl);

}
