package ca.pelvirex.java.packager.resource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceManager {

    /**
     * The file at path under the working directory, else the classpath resource of that name,
     * else null.
     */
    public static URL getResource(String path) throws MalformedURLException {
        File file = new File(path);
        if (file.exists()) {
            return file.toURI().toURL();
        }
        return ResourceManager.class.getClassLoader().getResource(path);
    }
}
