/*
 * Reads the integer Protocol attribute from the framework jar's "Version" manifest section once,
 * when the INSTANCE singleton is created, and caches it.
 */
package com.jalvelio.agentframework.core;

import java.io.IOException;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientProtocolService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientProtocolService.class);
  public static final ClientProtocolService INSTANCE=new ClientProtocolService();
  private final int protocolVersion=load();
  

  
  private int load(){
    try{
      AppJarManifest mf=AppJarManifest.load(AppGlobals.FRAMEWORK_JAR);
      Attributes attrs=mf.getAttributes(AppJarManifest.VERSION_ENTRIES);
      String protocol=attrs.getValue(AppJarManifest.PROTOCOL_VERSION_ATTR);
      // A manifest that cannot be loaded becomes IllegalProtocolVersionException, while a
      // non-numeric value propagates as an uncaught NumberFormatException.
      return Integer.parseInt(protocol);
    }catch(IOException ex){
      LOGGER.error("Unable to load manifest.",ex);
      throw new IllegalProtocolVersionException("Unable to load manifest.",ex);
    }  
  }
  
  public int getProtocolVersion() {
    return protocolVersion;
  }

}
