/*
 * Stand-in for the host program's settings file: a properties file in the working folder, with
 * keys written as "section.key" and saved at every change.
 */
package gestioneFatture;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class IniFile {

    private final File file;
    private final Properties props = new Properties();

    public IniFile(String path) {
        file = new File(path);
        if (file.exists()) {
            try (Reader r = new FileReader(file)) {
                props.load(r);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getValue(String section, String key) {
        return props.getProperty(section + "." + key);
    }

    public boolean getValueBoolean(String section, String key, boolean def) {
        String v = getValue(section, key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public synchronized void setValue(String section, String key, Object value) {
        props.setProperty(section + "." + key, String.valueOf(value));
        try (Writer w = new FileWriter(file)) {
            props.store(w, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
