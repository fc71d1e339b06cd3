package com.calvodex.ads.fw.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Creates the implementations that the caller names, key to class name, in objectfactory.properties
 * on its classpath (for instance CREDENTIAL_EXECUTION_IMPL).
 */
public class ObjectFactory {

    public static final String CONFIG_FILE = "objectfactory.properties";

    private static ObjectFactory instance = null;
    private final Properties implClasses = new Properties();

    private ObjectFactory() throws IOException {
        try (InputStream config = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (config != null) {
                implClasses.load(config);
            }
        }
    }

    public static synchronized ObjectFactory getInstance() throws IOException {
        if (instance == null) {
            instance = new ObjectFactory();
        }
        return instance;
    }

    /**
     * A new instance of the class named under key.
     */
    public Object getImpl(String key) throws Exception {
        String implClass = implClasses.getProperty(key);
        if (implClass == null) {
            throw new Exception("No implementation named for :: " + key + " in " + CONFIG_FILE);
        }
        return Class.forName(implClass).getDeclaredConstructor().newInstance();
    }
}
