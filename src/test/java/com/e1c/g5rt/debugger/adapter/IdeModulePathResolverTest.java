/*
 * Checks that IdeModulePathResolver turns file paths into module ids and back. In ELEMENT mode a
 * workspace file's id is its path relative to the workspace, and a library file's id is its path
 * relative to the mapped directory, which begins with the library key. Paths under neither root,
 * and workspace ids with no file behind them, give null. In EXECUTOR mode the path itself serves
 * as the id both ways.
 */
package com.e1c.g5rt.debugger.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdeModulePathResolverTest
{
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path root;

    @Test
    void workspaceAndProjectModulesMapBothWays() throws IOException
    {
        Path workspace = Files.createDirectories(root.resolve("ws"));
        Path module = Files.createDirectories(workspace.resolve("src")).resolve("A.mod");
        // The file is written because a workspace id is expected to resolve only to a file that
        // exists, as the Missing.mod check below shows.
        Files.writeString(module, "x = 1\n");
        // libs is never created, so library ids are expected to map on paths alone.
        Path libraries = root.resolve("libs");
        IdeModulePathResolver resolver = new IdeModulePathResolver(DebugAssemblyType.ELEMENT, workspace.toString(),
                Map.of("vendor/lib", libraries));

        assertEquals("src/A.mod", resolver.resolveModuleId(module.toString()));
        assertEquals(module.toString(), resolver.resolveModulePath("src/A.mod"));
        assertEquals("vendor/lib/U.mod", resolver.resolveModuleId(libraries.resolve("vendor/lib/U.mod").toString()));
        assertEquals(libraries.resolve("vendor/lib/U.mod").toString(), resolver.resolveModulePath("vendor/lib/U.mod"));
        assertNull(resolver.resolveModuleId(root.resolve("elsewhere/B.mod").toString()));
        assertNull(resolver.resolveModulePath("src/Missing.mod"));
    }

    @Test
    void executorModeKeepsPathsAsModuleIds()
    {
        IdeModulePathResolver resolver = new IdeModulePathResolver(DebugAssemblyType.EXECUTOR, "/ws", Map.of());
        assertEquals("/elsewhere/B.mod", resolver.resolveModuleId("/elsewhere/B.mod"));
        assertEquals("/elsewhere/B.mod", resolver.resolveModulePath("/elsewhere/B.mod"));
    }
}
