// Stand-in for the maker's path-to-topic mapping library, which no registry serves: only the
// members this project calls. A mapping file has one "patternName regex" per line; blank lines and
// lines starting with # are skipped.
package org.galvirio.ccs.camera.sal.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mapping {

    private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");
    private final Map<String, Pattern> patterns = new LinkedHashMap<>();

    public static Mapping getMapping(String resource) {
        Mapping mapping = new Mapping();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Mapping.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] nameAndRegex = line.split("\\s+", 2);
                    mapping.patterns.put(nameAndRegex[0], Pattern.compile(nameAndRegex[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mapping;
    }

    /**
     * The first pattern that matches the start of the path, or null.
     */
    public Match match(String path) {
        for (Map.Entry<String, Pattern> e : patterns.entrySet()) {
            Matcher m = e.getValue().matcher(path);
            if (m.lookingAt()) {
                return new Match(e.getKey(), m, path.substring(m.end()));
            }
        }
        return null;
    }

    public static class Match {

        private final String patternName;
        private final Map<String, String> tags = new LinkedHashMap<>();
        private final String pathAfterMatch;

        Match(String patternName, Matcher m, String pathAfterMatch) {
            this.patternName = patternName;
            this.pathAfterMatch = pathAfterMatch;
            Matcher names = GROUP_NAME.matcher(m.pattern().pattern());
            while (names.find()) {
                tags.put(names.group(1), m.group(names.group(1)));
            }
        }

        public String getPatternName() {
            return patternName;
        }

        public Set<String> getTagNames() {
            return tags.keySet();
        }

        public String getTagValue(String tag) {
            return tags.get(tag);
        }

        public String getPathAfterMatch() {
            return pathAfterMatch;
        }
    }
}
