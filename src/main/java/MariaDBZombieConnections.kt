/*
 * Reproduces a MariaDB case where the client abandons a long transaction, then watches whether new
 * writes can still get through. main seeds a table with odd ids and then starts three threads on
 * one shared Hikari pool. One thread reports server connections every second, one opens a
 * transaction that deletes every seeded row and then sleeps, and one retries even-id inserts until
 * a transaction commits.
 */
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Top-level so the thread lambdas can reach the pool; main assigns it before any thread starts.
 */
lateinit var dataSource: HikariDataSource

fun main() {
    val hikariConfig = HikariConfig()
    val host = "localhost"
    // socketTimeout=1000 makes the driver give up on any read that waits more than 1000 ms, so a
    // longer statement throws on the client while the server session may keep running.
    hikariConfig.jdbcUrl =
        "jdbc:mariadb://${host}:3306/mariadb_zombie_connections?createDatabaseIfNotExist=true&socketTimeout=1000"
    hikariConfig.username = "root"
    hikariConfig.password = "secret"

    dataSource = HikariDataSource(hikariConfig)

    println("Preparing test ...")

    // Recreating the table each run resets it to exactly ids 1, 3, 5, 7, 9, leaving gaps for the
    // even-id inserts below.
    dataSource.connection.use { connection ->
        connection.prepareStatement("DROP TABLE IF EXISTS test;").execute()
        connection.prepareStatement("CREATE TABLE test(id int auto_increment primary key, message varchar(255) not null)")
            .execute()

        connection.prepareStatement("INSERT INTO test(id, message) VALUES(1, 'test-1')").execute()
        connection.prepareStatement("INSERT INTO test(id, message) VALUES(3, 'test-3')").execute()
        connection.prepareStatement("INSERT INTO test(id, message) VALUES(5, 'test-5')").execute()
        connection.prepareStatement("INSERT INTO test(id, message) VALUES(7, 'test-7')").execute()
        connection.prepareStatement("INSERT INTO test(id, message) VALUES(9, 'test-9')").execute()
    }

    println("Test prepared ...")

    // Runs forever, printing the server's connected-thread count and the number of sessions on
    // this schema once a second; SHOW STATUS returns a name and a value, so the count is read from
    // column 2.
    thread {
        while (true) {
            Thread.sleep(1000)

            dataSource.connection.use { connection ->
                val connections = connection.prepareStatement("show status like 'Threads_connected';").executeQuery()
                    .run { next(); getString(2).also { close() } }

                val processes =
                    connection.prepareStatement("SELECT count(*) FROM information_schema.processlist WHERE `DB` = 'mariadb_zombie_connections';")
                        .executeQuery()
                        .run { next(); getInt(1).also { close() } }

                println("Threads_connected: ${connections}, Processes: $processes")
            }
        }
    }

    // The 60 s sleep outlasts the socket timeout, so the client fails after about a second and
    // never sends COMMIT; runCatching swallows that failure and the thread simply ends.
    thread {
        println("Simulating slow delete to cause zombie transactions")

        runCatching {
            dataSource.connection.use { connection ->
                connection.prepareStatement("BEGIN").execute()
                connection.prepareStatement("DELETE FROM test WHERE id IN (1, 3, 5, 7, 9);").execute()
                connection.prepareStatement("SELECT SLEEP(60)").execute()
                connection.prepareStatement("COMMIT").execute()
            }
        }
    }

    // Lets the delete transaction start before the inserts begin.
    Thread.sleep(1000)

    thread {
        var insertAttemptNumber = 1
        // Attempts run from 1 up to Int.MAX_VALUE, and the break stops the loop before the counter
        // could overflow.
        val insertAttempts = Int.MAX_VALUE

        println("Starting to attempt insert of new row")

        while (true) {
            println("Insert attempt $insertAttemptNumber")

            try {
                dataSource.connection.use { connection ->
                    connection.prepareStatement("BEGIN").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(2, 'test-2')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(4, 'test-4')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(6, 'test-6')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(8, 'test-8')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(10, 'test-10')").execute()
                    connection.prepareStatement("COMMIT").execute()
                }

                println("Insert SUCCESS!")
                // Exiting is needed to end the run, since the monitor thread never stops and keeps
                // the JVM alive.
                exitProcess(0)
            } catch (e: Exception) {
                println("ERROR on insert attempt $insertAttemptNumber: ${e.message}")

                if (insertAttemptNumber == insertAttempts) {
                    break
                }
            }

            insertAttemptNumber++
        }
    }
}
