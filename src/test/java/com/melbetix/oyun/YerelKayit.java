package com.melbetix.oyun;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * What the native stand-in writes to standard error, which src/test/bin/java sends to
 * target/native.log.
 */
final class YerelKayit
{
    private static final Path LOG = Paths.get("target/native.log");

    private YerelKayit() { }

    // Runs the action and returns the lines that the native side wrote meanwhile.
    static String sirasinda(Runnable action) throws IOException
    {
        int before = (int)Files.size(LOG);
        action.run();
        byte[] all = Files.readAllBytes(LOG);
        return new String(all, before, all.length - before, StandardCharsets.UTF_8);
    }
}
