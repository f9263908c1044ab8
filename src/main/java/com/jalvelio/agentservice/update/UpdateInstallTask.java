package com.jalvelio.agentservice.update;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.util.file.FileUtils;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that invokes a starter method within the update jar to initiate the agent update process
 */
@TaskId(value = 8, description = "INSTALL_UPDATE")
public final class UpdateInstallTask extends AbstractServiceTask {

   private static final Logger log = LoggerFactory.getLogger(UpdateInstallTask.class);

   private static final String STARTER_METHOD = "beforeUpdate";
   private static final String STARTER_METHOD_SIGNATURE = "Process " + STARTER_METHOD + "(Service service, java.util.jar.JarFile jFile)";
   private final StringResource strRes;
   private final TaskLogConfiguration taskLogConfiguration;
   private final File jarFile;

   private final AtomicReference<CountDownLatch> pauseLatch = new AtomicReference<>(new CountDownLatch(0));
   private final AtomicBoolean cancel = new AtomicBoolean();
   private boolean deleteJarFile = true;

   public UpdateInstallTask(TelemetrySession telemetrySession,
                            StringResource strRes,
                            TaskLogConfiguration taskLogConfiguration,
                            String updateJar) {
      super(taskLogConfiguration::getMemoryLog, telemetrySession);
      this.strRes = strRes;
      this.taskLogConfiguration = taskLogConfiguration;
      this.jarFile = new File(updateJar);
      this.taskId = 10;
      Preconditions.checkArgument(jarFile.exists(), "Update jar must exist");

      getTotalProgress().setMessage(strRes.format("install.update.message"));
   }

   /**
    * Get the updater jar.
    *
    * @return The jar file in {@link #jarFile}
    */
   private JarFile getUpdaterJar() {
      try {
         // Make sure that the returned JarFile verifies the signatures of the entries and the manifest (Must set {@code true})
         return new JarFile(jarFile, true);
      } catch (IOException ex) {
         log.error(strRes.format("install.update.could.not.load.updater.from.0", jarFile.getAbsolutePath()), ex);
         throw new UpdateFailedException();
      }
   }

   /**
    * Gets the full class name of the update class, defined by the manifest of the update
    * {@link #jarFile}.
    *
    * @return The class name of the update class
    */
   private String getStarterClassName(JarFile jar) {
      Attributes attribs;
      try {
         attribs = jar.getManifest().getMainAttributes();
         return attribs.getValue("Updater-Class");
      } catch (IOException ex) {
         log.error(strRes.format("install.update.starter.class.undefined"), ex);
         throw new UpdateFailedException();
      }
   }

   /**
    * Gets the class within the updater jar.
    *
    * @param starterClassName The full name of the class
    * @param classLoader      The class loader used to search {@code jFile}
    * @return The defined class
    */
   private Class<?> getStarterClass(String starterClassName, URLClassLoader classLoader) {
      try {
         Class<?> mainClass = classLoader.loadClass(starterClassName);
         log.info(strRes.format("install.update.starter.class.0", starterClassName));
         return mainClass;
      } catch (ClassNotFoundException e) {
         log.error(strRes.format("install.update.starter.class.0.not.found", starterClassName), e);
         throw new UpdateFailedException();
      }
   }

   /**
    * Gets a classloader for the updater jar.
    *
    *
    * @return The URLClassLoader for {@link #jarFile}
    */
   private URLClassLoader getClassLoader() {
      try {
         return URLClassLoader.newInstance(new URL[]{new URL("file:" + jarFile.getAbsolutePath())});
      } catch (MalformedURLException e) {
         log.error(strRes.format("install.update.starter.class.url.error"), e);
         throw new UpdateFailedException();
      }
   }

   /**
    * Gets the method that will start the update.
    *
    * @param starterClass {@link #getStarterClass(java.lang.String, java.net.URLClassLoader)}
    * @return The method to call in {@link #jarFile} to start the update
    */
   private Method getStarterMethod(Class<?> starterClass) {
      Method[] methods = starterClass.getDeclaredMethods();

      for (Method m : methods) {
         if (STARTER_METHOD.equals(m.getName())) {
            return m;
         }
      }

      log.error(strRes.format("install.update.starter.method.0.not.found", STARTER_METHOD_SIGNATURE));
      throw new UpdateFailedException();
   }

   /**
    * Calls the method that starts the update in an updater jar.
    */
   private void runMethodInUpdaterJar() {

      log.info(strRes.format("install.update.loading.0", jarFile.getAbsolutePath()));
      try (JarFile jar = getUpdaterJar();
           URLClassLoader classLoader = getClassLoader()) {
         String starterClassName = getStarterClassName(jar);
         Class<?> starterClass = getStarterClass(starterClassName, classLoader);

         // Get the starter method
         Method starterMethod = getStarterMethod(starterClass);

         try {
            // Can't delete the jar file if we have a process running with the loaded classes
            deleteJarFile = false;

            log.info(strRes.format("install.update.starter.method.0", STARTER_METHOD_SIGNATURE));

            Process process = (Process) starterMethod.invoke(starterClass.getDeclaredConstructor().newInstance(), new Object[]{null, jar});

            log.info(strRes.format("install.update.process.started"));
            log.info(strRes.format("install.update.waiting.for.process.to.exit"));

            while (!cancel.get()) {
               try {
                  if (process.waitFor(200, TimeUnit.MILLISECONDS)) {
                     deleteJarFile = true;
                     log.warn(strRes.format("install.update.process.exited.0", process.exitValue()));
                     break;
                  }
               } catch (InterruptedException ex) {
                  break;
               }
            }
         } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            deleteJarFile = true;
            log.error(strRes.format("install.update.could.not.start.update.process"), e);
            throw new UpdateFailedException();
         }
      } catch (IOException e) {
         log.error(strRes.format("install.update.could.not.close.updater.resources"), e);
      }
      log.info(strRes.format("install.update.stopped.waiting.for.process.to.exit"));
   }

   public void pause() {
      log.info(strRes.format("install.update.paused"));
      pauseLatch.set(new CountDownLatch(1));
   }

   public void continueUpdate() {
      log.info(strRes.format("install.update.unpaused"));
      pauseLatch.get().countDown();
   }

   @Override
   public boolean cancelTask(CancellationSource source) {
      if (!cancel.getAndSet(true)) {
         cancel(source);
      }
      return super.cancelTask(source);
   }

   private void cancel(CancellationSource source) {
      if (source != CancellationSource.SYSTEM) {
         log.info(strRes.format("install.update.aborted.by.0", source));
      }

      cancel.set(true);
      pauseLatch.get().countDown();
   }

   @Override
   public void doTask() {
      try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
         logConfiguration.attach(System.currentTimeMillis());
         try {
            log.info(strRes.format("install.update.task.started"));

            cancel.set(false);

            pauseForGuiToShowDialog();

            if (!Thread.currentThread().isInterrupted()) {
               pauseToAllowUserCancel();
            }
            if (!Thread.currentThread().isInterrupted() && !cancel.get()) {
               runMethodInUpdaterJar(); // start the updater process
            }
         } catch (UpdateFailedException e) {
            log.error(strRes.format("install.update.failed"), e);
         } catch (Exception e) {
            log.error(strRes.format("install.update.failed.0", e.getMessage()), e);
         }
      } finally {
         if (deleteJarFile) {
            try {
               FileUtils.forceDirectoryDelete(jarFile.getParentFile());
            } catch (IOException e) {
               log.warn(strRes.format("install.update.could.not.delete.0", jarFile), e);
            }
         }
      }
   }

   /**
    * Pauses to allow the user time to cancel the upgrade.
    */
   private void pauseToAllowUserCancel() {
      try {
         if (pauseLatch.get().getCount() > 0) {
            log.info(strRes.format("install.update.waiting.for.user.input"));
         }
         pauseLatch.get().await(120L, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }


   /**
    * Pauses to allow the gui to show a dialog about the auto update process.
    */
   private void pauseForGuiToShowDialog() {
      try {
         Thread.sleep(5000);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }

   }

   @Override
   public boolean equals(Object o) {
      return o instanceof UpdateInstallTask;
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(UpdateInstallTask.class);
   }

   private static class UpdateFailedException extends RuntimeException {

   }
}
