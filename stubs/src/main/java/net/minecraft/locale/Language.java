// Stand-in for the host, Minecraft: the English texts, read from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static @Nullable Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** Fills %s and %N$s (1-based) with the arguments; %% gives a percent sign. */
    public static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String text = "%";
            if (m.group(2).equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments yields an empty string here, while in the game the
                // formatting fails and the translated pattern is shown as is, unformatted.
                Object arg = index < args.length ? args[index] : "";
                text = arg instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    /** Files are merged ordered by namespace, so a later namespace overrides an earlier one for the same key. */
    private void load() {
        Map<String, URL> files = new TreeMap<>();
        // Jars without directory entries do not answer getResources, so the class path jars are read too.
        Set<File> jars = new HashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                jars.add(new File(entry));
            }
        }
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    jars.add(new File(((JarURLConnection) root.openConnection()).getJarFileURL().toURI()));
                } else {
                    try (var namespaces = Files.list(Path.of(root.toURI()))) {
                        namespaces.filter(ns -> Files.isRegularFile(ns.resolve("lang/en_us.json"))).forEach(ns ->
                                files.put(ns.getFileName() + " " + ns, url(ns.resolve("lang/en_us.json").toUri().toString())));
                    }
                }
            }
            for (File jar : jars) {
                if (jar.isFile()) {
                    try (JarFile file = new JarFile(jar)) {
                        file.stream().map(e -> LANG_FILE.matcher(e.getName())).filter(Matcher::matches).forEach(m ->
                                files.put(m.group(1) + " " + jar, url("jar:" + jar.toURI() + "!/" + m.group())));
                    }
                }
            }
            for (URL url : files.values()) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        // Values are stored verbatim, whereas the game's loader also rewrites %d
                        // and %f style specifiers (such as %.1f) to %s; here they stay as literal
                        // text, since format only fills %s.
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
