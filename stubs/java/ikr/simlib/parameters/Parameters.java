/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.parameters;

import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a model, read from a text file of "key = value" lines ('#' starts a comment).
 * A key is a node's full name, a dot and the parameter's name, e.g. "Model:QEMU.Binary".
 */
public class Parameters {
    private final Map<String, String> values = new HashMap<>();

    public Parameters(File file) {
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                int hash = line.indexOf('#');
                line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (line.isEmpty()) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    throw new SimulationException(file + ": not a 'key = value' line: " + line);
                }
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new SimulationException("cannot read parameter file " + file, e);
        }
    }

    private static String key(SimNode node, String name) {
        return node.getFullName() + "." + name;
    }

    public Value get(SimNode node, String name) {
        String value = values.get(key(node, name));
        if (value == null) {
            throw new SimulationException("missing parameter " + key(node, name));
        }
        return new Value(key(node, name), value);
    }

    public Value getOrUseDefault(SimNode node, String name, String defaultValue) {
        return hasParameter(node, name) ? get(node, name) : new Value(key(node, name), defaultValue);
    }

    public boolean hasParameter(SimNode node, String name) {
        return values.containsKey(key(node, name));
    }

    /** One parameter's value. */
    public static final class Value {
        private final String key;
        private final String text;

        Value(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String asString() {
            return text;
        }

        /** The text, as where a value is joined into a string. */
        @Override
        public String toString() {
            return text;
        }

        public boolean asBoolean() {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(text);
            }
            throw new SimulationException(key + " is not a boolean: " + text);
        }

        public int asInteger() {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new SimulationException(key + " is not an integer: " + text, e);
            }
        }

        /** A vector is written "[a, b, c]"; "[]" is empty. */
        public String[] asStringVector() {
            if (!text.startsWith("[") || !text.endsWith("]")) {
                throw new SimulationException(key + " is not a vector: " + text);
            }
            String inner = text.substring(1, text.length() - 1).trim();
            if (inner.isEmpty()) {
                return new String[0];
            }
            String[] items = inner.split(",");
            for (int i = 0; i < items.length; i++) {
                items[i] = items[i].trim();
            }
            return items;
        }
    }
}
