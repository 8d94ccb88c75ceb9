/*
 * Loads a separate agent jar at run time and drives it through two static, no-argument methods.
 * startAgentService reads the jar's Main-Class from its manifest, loads that class with a new
 * URLClassLoader and calls startProcess. The loaded class is kept in cls so that stopAgentService
 * can later call stopProcess on the same class.
 */
package org.quaterix;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentServiceController {

    private static final Logger LOG = LoggerFactory.getLogger(AgentServiceController.class);
    /**
     * Shared between start and stop; it stays null until a class has been loaded, and stop does
     * nothing while it is null.
     */
    private static Class<?> cls = null;

    public static void startAgentService(String agentServiceFileName) {
        try {
            LOG.debug("Try start AgentService file path : {}", agentServiceFileName);
            JarFile jarFile = new JarFile(agentServiceFileName);
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            jarFile.close();
            // Only the class name is needed from the manifest, so the jar is closed before
            // loading; a jar without a manifest fails here and ends in the catch below.
            String className = attributes.getValue(Attributes.Name.MAIN_CLASS);

            File file = new File(agentServiceFileName);
            URL[] urls = {file.toURI().toURL()};
            URLClassLoader loader = new URLClassLoader(urls);
            cls = loader.loadClass(className);

            Method startProcess = cls.getDeclaredMethod("startProcess");
            Object[] args = new Object[]{
            };
            // A null receiver works only because startProcess is expected to be static; an
            // instance method would throw here and be logged.
            startProcess.invoke(null, args);
            LOG.debug("AgentService started");
        } catch (Exception e) {
            LOG.error(" Error start agent service {}", e);
        }
    }

    public static void stopAgentService(String agentServiceFileName) {
        try {
            LOG.debug("Try stop AgentService");
            if (cls != null) {
                Method stopProcess = cls.getDeclaredMethod("stopProcess");
                Object[] args = new Object[]{
                };
                stopProcess.invoke(null, args);
                LOG.debug("AgentService finished");
            }
        } catch (Exception e) {
            LOG.error(" Error stop agent service {}", e);
        }
    }
}
