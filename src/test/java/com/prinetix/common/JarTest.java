/*
 * Compiles a small class at run time and packs it into a jar with a manifest that has main
 * attributes and a Prinetix section. It then checks what JarManifest reads from that jar, what
 * Utils.getJarVersions finds in its folder, and that JarLoader can load the class. Missing files,
 * folders or classes give null, and an empty jar path gives "".
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarTest {

    @TempDir
    Path dir;

    // A jar holding demo.Plugin and a manifest with the Prinetix section
    private Path buildJar(Path folder, String name) throws Exception {
        Path source = Files.createDirectories(dir.resolve("src/demo")).resolve("Plugin.java");
        Files.writeString(source, "package demo; public class Plugin { public String name() { return \"plugin\"; } }");
        // The system Java compiler is used, so the test needs a JDK and not a bare runtime; 0
        // means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("classes").toString(), source.toString()));

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Build-Jdk", "17.0.15");
        manifest.getMainAttributes().putValue("Built-By", "ci");
        Attributes prinetix = new Attributes();
        prinetix.putValue("Implementation-Git", "a1b2c3d");
        prinetix.putValue("Implementation-Build", "2026.12.10");
        // getCopyrightInfo joins the underscore key, then the plain key, with ", ".
        prinetix.putValue("Implementation-Copyright_", "Copyright 2026 Prinetix");
        prinetix.putValue("Implementation-Copyright", "All rights reserved");
        manifest.getEntries().put("Prinetix", prinetix);

        Path jar = Files.createDirectories(folder).resolve(name);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            jarOut.putNextEntry(new JarEntry("demo/Plugin.class"));
            jarOut.write(Files.readAllBytes(dir.resolve("classes/demo/Plugin.class")));
        }
        return jar;
    }

    @Test
    void manifestAndVersionsAreRead() throws Exception {
        String jar = buildJar(dir.resolve("lib"), "vfy-peer.jar").toString();
        Files.writeString(dir.resolve("lib/notes.txt"), "");

        assertEquals("17.0.15", JarManifest.getBuildJdk(jar));
        assertEquals("ci", JarManifest.getBuiltBy(jar));
        assertEquals("a1b2c3d", JarManifest.getGitHash(jar));
        assertEquals("2026.12.10", JarManifest.getStarDate(jar));
        // The version info is the git hash and the build value, each in square brackets.
        assertEquals("[a1b2c3d][2026.12.10]", JarManifest.getVersionInfo(jar));
        assertEquals("Copyright 2026 Prinetix, All rights reserved", JarManifest.getCopyrightInfo(jar));
        assertEquals("", JarManifest.getVersionInfo(""));
        // Only the jar is mapped, to its build value; notes.txt is skipped.
        assertEquals(Map.of("vfy-peer.jar", "2026.12.10"), Utils.getJarVersions(dir.resolve("lib").toString()));
        assertNull(Utils.getJarVersions(dir.resolve("missing").toString()));
        assertNull(JarManifest.getBuildJdk(dir.resolve("missing.jar").toString()));
    }

    @Test
    void classIsLoadedFromAJarFolder() throws Exception {
        // The jar goes under CWD + "plugins" while the loader below is given "/plugins", so the
        // folder is resolved against the working directory.
        buildJar(Path.of(Constants.CWD + "plugins"), "plugin.jar");

        Class<?> plugin = new JarLoader().LoadClass("/plugins", "demo.Plugin");
        // The loaded class is used by reflection to show it is the compiled code.
        assertEquals("plugin", plugin.getMethod("name").invoke(plugin.getDeclaredConstructor().newInstance()));
        // A class that is not in the jar gives null and not an exception.
        assertNull(new JarLoader().LoadClass("/plugins", "demo.Missing"));
        assertTrue(Files.exists(Path.of(Constants.CWD + "plugins/plugin.jar")));
    }
}
