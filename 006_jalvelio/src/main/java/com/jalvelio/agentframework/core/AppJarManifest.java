/*
 * Reads the manifest of a jar on disk and exposes it as an AppJarManifest, along with the names of
 * the "Version" section and the attribute keys that callers look up in it.
 */
package com.jalvelio.agentframework.core;

import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class AppJarManifest extends Manifest{
  

  
  public static final String CLIENT_TYPE_ATTR= "ClientType";
  
  public static final String VERSION_ENTRIES= "Version";
  
  public static final String CLIENT_VERSION_ATTR= "ClientVersion";
  public static final String CLIENT_BUILD_ATTR= "ClientBuild";
  public static final String CLIENT_BRANCH_ATTR= "ClientBranch";
  public static final String DISPLAY_BRANCH_ATTR= "DisplayBranch";
  

  public static final String PROTOCOL_VERSION_ATTR= "Protocol";
  
  
  private AppJarManifest(Manifest m) throws IOException{
    super(m);
    
  }
  
  /**
   * Any failure opening or reading the jar is rethrown as an IOException carrying the original
   * cause, and a jar without a manifest also fails rather than returning null.
   */
  public static AppJarManifest load(String jar) throws IOException{
    Manifest manifest;
    try(JarFile j=new JarFile(jar)){
     manifest=j.getManifest();
    }catch(Exception e){
      IOException exception = new IOException("Manifest residing jar not found");
      exception.initCause(e);
      throw exception;
    }
    if (manifest==null) throw new IOException("No manifest found");
    return new AppJarManifest(manifest);
  }

}
