/*
 * Determines the client edition once, from the ClientType attribute in the framework jar's
 * "Version" manifest section, and keeps it in a shared singleton.
 */
package com.jalvelio.agentframework.core;

import java.io.IOException;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientEditionService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientEditionService.class);
  /**
   * LOGGER is declared above INSTANCE so it is already set when the constructor runs load().
   */
  public static final ClientEditionService INSTANCE=new ClientEditionService();
  private final ClientEdition edition=load();
  

  
  private ClientEdition load(){
    try{
      AppJarManifest mf=AppJarManifest.load(AppGlobals.FRAMEWORK_JAR);
      Attributes attrs=mf.getAttributes(AppJarManifest.VERSION_ENTRIES);
      String edition=attrs.getValue(AppJarManifest.CLIENT_TYPE_ATTR);
      
      // Only the codes SE, DE, ESE and DL are accepted; any other value, or a manifest that cannot
      // be read, aborts with IllegalClientTypeException.
      switch(edition){
        case "SE":return ClientEdition.SE;
        case "DE": return ClientEdition.DE;
        case "ESE":return ClientEdition.ESE;
        case "DL":return ClientEdition.DL;
        default:throw new IllegalClientTypeException("Unknown client type: "+edition);
      }
    }catch(IOException ex){
      LOGGER.error("Unable to load manifest.",ex);
      throw new IllegalClientTypeException("Unable to load manifest.",ex);
    }  
  }
  
  public ClientEdition getEdition(){
    return edition;
  }

}
