package com.ea.nimble;

import java.io.File;

public class PersistenceService
{
    /**
     * Opens the component's stored values: a DOCUMENT is a file named after the component in the
     * app's files.
     */
    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage)
    {
        File files = ApplicationEnvironment.getCurrentActivity().getApplicationContext().getFilesDir();
        return new Persistence(new File(files, componentId + ".json"));
    }
}
