package com.jalvelio.agentframework.core;

public abstract class RunContext extends AbstractRunContext{
  public static ClientEdition EDITION;
  
  static{
    // The test override must be set before this class loads; otherwise the edition comes from the
    // framework manifest.
    if(AppGlobals.UNIT_TEST_SERVER_EDITION!=null){
      EDITION=AppGlobals.UNIT_TEST_SERVER_EDITION;
    }else{
      EDITION = ClientEditionService.INSTANCE.getEdition();
    }
  }

  
  private RunContext(Type type) {
    super(type, EDITION);
    
  }

  private static RunContextI instance=null;
  
  //currently different contexts are not supported so simply get the instance which is set up the first time this context is requested. 
  public static RunContextI getInstance(Type type){
    // The first requested type wins. Later calls return that context whatever type they pass.
    if(instance==null){
      instance=AbstractRunContext.getInstance(type, EDITION);
    }
    return instance;
  }

}
