/*
 * Launches an agent packaged as a jar. The constructor reads the jar manifest's Main-Class. start
 * loads that class through a new URLClassLoader and calls its static startProcess(String) with the
 * home path, and stop calls static stopProcess() on the same loaded class. When the jar is
 * missing, has no readable Main-Class, or its Main-Class begins with the checked package prefix,
 * dreamkasMode is set and both start and stop do nothing. Failures in start and stop are logged,
 * not thrown.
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
    private String agentClassName;
    private boolean dreamkasMode;
    private final File agentServiceFile;
    private final String homePath;
    /**
     * Set only by a successful class load in start, so calling stop before a successful start does
     * nothing.
     */
    private Class<?> cls;


    public AgentServiceController(String agentServiceFileName, String homePath) {
        agentServiceFile = new File(agentServiceFileName);
        this.homePath = homePath;
        if (!agentServiceFile.exists()) {
            this.dreamkasMode = true;
            return;
        }
        this.agentClassName = getAgentClassName(agentServiceFile);
        this.dreamkasMode = (agentClassName == null) || agentClassName.startsWith("ru.dreamkas");
    }

    /**
     * Any failure to open or read the jar is logged and turned into null. A jar without a manifest
     * makes getManifest return null, the next line then throws, and that also ends in null, which
     * the constructor treats as dreamkasMode.
     */
    private String getAgentClassName(File agentServiceFileName) {
        try (JarFile jarFile = new JarFile(agentServiceFileName)) {
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue(Attributes.Name.MAIN_CLASS);
        } catch (Exception e) {
            LOG.error("Error get agent class name", e);
        }
        return null;
    }

    public void start() {
        if (dreamkasMode) return;
        try {
            LOG.debug("Try start AgentService file path : {}", agentServiceFile);
            URL[] urls = new URL[]{agentServiceFile.toURI().toURL()};
            URLClassLoader loader = new URLClassLoader(urls);
            cls = loader.loadClass(agentClassName);
            Class<?>[] paramTypes = {String.class};
            Method startProcess = cls.getDeclaredMethod("startProcess", paramTypes);
            // The receiver is null, so startProcess must be static. Any reflection failure, or an
            // exception thrown by the agent, lands in the catch below.
            startProcess.invoke(null, homePath);
            LOG.debug("AgentService started");
        } catch (Exception e) {
            LOG.error("Error start agent service", e);
        }
    }

    public void stop() {
        if (dreamkasMode) return;
        if (cls == null) return;
        try {
            LOG.debug("Try stop AgentService");
            Method stopProcess = cls.getDeclaredMethod("stopProcess");
            stopProcess.invoke(null);
            LOG.debug("AgentService finished");
        } catch (Exception e) {
            LOG.error(" Error stop agent service", e);
        }
    }


    public boolean isDreamkasMode() {
        return dreamkasMode;
    }
}
