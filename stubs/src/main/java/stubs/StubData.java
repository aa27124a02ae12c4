/*
 * Part of the stub servers (not the library): the stub data file, read anew whenever it changes
 * on disk, so an edited sync message reaches the checkers' refreshers.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class StubData {
    private final File file;
    private final ObjectMapper mapper = new ObjectMapper();
    private long loadedModified = -1;
    private long loadedLength = -1;
    private JsonNode root;

    public StubData(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public synchronized JsonNode root() {
        if (file.lastModified() != loadedModified || file.length() != loadedLength || root == null) {
            try {
                root = mapper.readTree(file);
            } catch (IOException e) {
                throw new UncheckedIOException("can not read stub data " + file, e);
            }
            loadedModified = file.lastModified();
            loadedLength = file.length();
        }
        return root;
    }

    public JsonNode syncMessages() {
        return root().path("SyncMessages");
    }
}
