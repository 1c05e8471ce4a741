/*
 * Runs a program's main class in a child JVM on this test's classpath, saves its merged stdout and
 * stderr to a temp file, then checks the exit code, the log lines and the rows left in the test
 * table. Both tests share runToSuccess and differ only in main class and expected success line.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.sql.DriverManager
import java.util.concurrent.TimeUnit

/**
 * Runs each program's real main class in a child JVM (each main ends in exitProcess) against the
 * MariaDB server that scripts/start-mariadb.sh starts.
 */
class ZombieConnectionsTest {

    @Test
    fun `MariaDBZombieConnections inserts once the open delete is gone`() =
        runToSuccess("MariaDBZombieConnectionsKt", Regex("""Insert SUCCESS!"""))

    @Test
    fun `TestCase inserts once the open delete is gone and prints the time taken`() =
        runToSuccess("ch.wellezo.TestCaseKt", Regex("""Insert SUCCESS after \(\d+ms\)!"""))

    /**
     * The database is queried only after the child has ended and every log assertion has passed.
     */
    private fun runToSuccess(mainClass: String, successLine: Regex) {
        val output = File.createTempFile("zombie-connections", ".log").apply { deleteOnExit() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
            .redirectErrorStream(true)
            .redirectOutput(output)
            .start()
        val finished = process.waitFor(3, TimeUnit.MINUTES)
        // Killing the child and waiting again means the log is complete before it is read.
        if (!finished) process.destroyForcibly().waitFor()
        val lines = output.readLines()

        // The timeout is asserted before exitValue, which throws on a process that has not exited.
        assertTrue(finished, "$mainClass did not end within 3 minutes:\n${lines.joinToString("\n")}")
        assertEquals(0, process.exitValue(), lines.joinToString("\n"))
        assertTrue("Test prepared ..." in lines, "no 'Test prepared ...'")
        assertTrue(lines.any { it.matches(Regex("""Threads_connected: \d+, Processes: \d+""")) }, "no monitor line")
        assertTrue(lines.any { it.startsWith("ERROR on insert attempt ") }, "the first insert was not blocked")
        assertTrue(lines.any { it.matches(successLine) }, "no success line")

        DriverManager.getConnection(
            "jdbc:mariadb://localhost:3306/mariadb_zombie_connections?createDatabaseIfNotExist=true&socketTimeout=1000", "root", "secret"
        ).use { connection ->
            val rows = connection.prepareStatement("SELECT id, message FROM test ORDER BY id").executeQuery().run {
                // The sequence ends at the first null, when next() reports no more rows.
                generateSequence { if (next()) getInt(1) to getString(2) else null }.toList()
            }
            // Exactly ten rows with ids 1 to 10 in order must exist, so a missing or extra insert
            // fails.
            assertEquals((1..10).map { it to "test-$it" }, rows)
        }
    }
}
