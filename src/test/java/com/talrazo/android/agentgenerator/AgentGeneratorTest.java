/*
 * Runs the DAO generator as a separate JVM and compares what it writes with the committed db
 * package. Both must hold the same 12 file names, and each DAO's createTable SQL must match once
 * its string literals are joined and identifier quoting is dropped.
 */
package com.talrazo.android.agentgenerator;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

public class AgentGeneratorTest {

    private static final Path COMMITTED = Paths.get("src/main/java/com/talrazo/android/agent/db");
    /**
     * Matches a double-quoted Java string literal, escapes included; group 1 is its content
     * without the quotes and with escapes left as written.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    @Test
    public void writesTheCommittedDaoFilesWithTheirTables() throws Exception {
        // The generator writes to ../app/src/main/java of its working directory, so it runs in
        // its own JVM from a fresh folder under target/.
        Path base = Files.createTempDirectory(Paths.get("target"), "generator");
        Path run = Files.createDirectories(base.resolve("run"));
        Files.createDirectories(base.resolve("app/src/main/java"));
        // Uses the surefire test class path when set, so the child JVM sees the same classes as
        // the test.
        Process generator = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                AgentGenerator.class.getName()).directory(run.toFile()).inheritIO().start();
        // A non-zero exit fails here, before any file is compared.
        assertEquals(0, generator.waitFor());

        Path generated = base.resolve("app/src/main/java/com/talrazo/android/agent/db");
        List<String> files = names(generated);
        assertEquals(names(COMMITTED), files);
        assertEquals(12, files.size());
        for (String file : files) {
            if (file.endsWith("Dao.java")) {
                assertEquals(file, createTableSql(COMMITTED.resolve(file)), createTableSql(generated.resolve(file)));
            }
        }
    }

    private static List<String> names(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted, so the comparison does not depend on directory listing order.
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The SQL of a DAO's createTable: its string literals joined, without comments or identifier
     * quotes (the committed DAOs quote names with ', greenDAO 2.1.0 with ").
     */
    private static String createTableSql(Path dao) throws Exception {
        String source = new String(Files.readAllBytes(dao), "UTF-8");
        // Needs both method names in the source, with createTable first; otherwise substring
        // throws.
        String body = source.substring(source.indexOf("void createTable("), source.indexOf("void dropTable("));
        // Line comments are removed first, so quotes inside them are not taken as literals.
        Matcher literal = LITERAL.matcher(body.replaceAll("//[^\n]*", ""));
        StringBuilder sql = new StringBuilder();
        while (literal.find()) sql.append(literal.group(1));
        // Removes escaped double quotes and single quotes. "CREATE TABLE \"URL\" (" and "CREATE
        // TABLE 'URL' (" both become CREATE TABLE URL (.
        return sql.toString().replaceAll("\\\\\"|'", "");
    }
}
