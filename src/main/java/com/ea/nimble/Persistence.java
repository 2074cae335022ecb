package com.ea.nimble;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A component's stored values. They are read from the file when it is opened, and written back
 * to it by synchronize(), so that the next launch reads them.
 */
public class Persistence
{
    public enum Storage
    {
        /**
         * Kept in the app's files.
         */
        DOCUMENT
    }

    private final File m_file;
    private final Map<String, Object> m_values = new HashMap<>();

    Persistence(File file)
    {
        m_file = file;
        if (file.exists())
        {
            try (Reader reader = new FileReader(file))
            {
                Map<String, Object> stored = new Gson().fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
                if (stored != null)
                {
                    m_values.putAll(stored);
                }
            }
            catch (IOException e)
            {
                Log.Helper.LOGWS("Persistence", "Unable to read %s: %s", file, e);
            }
        }
    }

    public boolean hasKey(String key)
    {
        return m_values.containsKey(key);
    }

    public boolean getBoolValue(String key)
    {
        return Boolean.TRUE.equals(m_values.get(key));
    }

    /**
     * A null value removes the key.
     */
    public void setValue(String key, Object value)
    {
        if (value == null)
        {
            m_values.remove(key);
        }
        else
        {
            m_values.put(key, value);
        }
    }

    public void synchronize()
    {
        try (Writer writer = new FileWriter(m_file))
        {
            new Gson().toJson(m_values, writer);
        }
        catch (IOException e)
        {
            Log.Helper.LOGWS("Persistence", "Unable to write %s: %s", m_file, e);
        }
    }
}
