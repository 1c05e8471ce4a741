/*
 * Reproduces the same scenario as the top-level variant, but holds the pool in a local, lets the
 * server sleep 30 s and times the insert loop. Seeding runs first on the calling thread. Then come
 * a monitor thread and a delete transaction that stalls. A second later an insert loop starts,
 * retrying until one transaction commits, and then exits the process.
 */
package ch.wellezo

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main() {
    val hikariConfig = HikariConfig()

    val host = "localhost"
    // With socketTimeout=1000, any statement whose reply takes more than 1000 ms fails on the
    // client, which is what cuts off SLEEP(30) below.
    hikariConfig.jdbcUrl =
        "jdbc:mariadb://${host}:3306/mariadb_zombie_connections?createDatabaseIfNotExist=true&socketTimeout=1000"
    hikariConfig.username = "root"
    hikariConfig.password = "secret"

    // A local is enough here because the thread lambdas capture it.
    val dataSource = HikariDataSource(hikariConfig)

    println("Preparing test ...")

    // Dropping and recreating the table resets it to ids 1, 3, 5, 7, 9 on every run.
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

    thread {
        while (true) {
            Thread.sleep(1000)

            // Each tick borrows a pool connection of its own to this schema, so the monitor's own
            // session is included in the counts it prints.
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

    thread {
        println("Simulating slow deletes to cause a zombie transactions piling up")

        // runCatching absorbs the timeout error from the sleep, so this thread ends quietly
        // without sending COMMIT.
        runCatching {
            dataSource.connection.use { connection ->
                connection.prepareStatement("BEGIN").execute()
                connection.prepareStatement("DELETE FROM test WHERE id IN (1, 3, 5, 7, 9);").execute()
                connection.prepareStatement("SELECT SLEEP(30)").execute()
                connection.prepareStatement("COMMIT").execute()
            }
        }
    }

    Thread.sleep(1000)

    thread {
        // Taken before the first attempt, so the printed time also covers every failed try; for
        // example, a success 2500 ms after this point prints "Insert SUCCESS after (2500ms)!".
        val insertStart = System.currentTimeMillis()
        var insertAttemptNumber = 1
        val insertAttempts = Int.MAX_VALUE

        println("Starting to attempt insert of new row")

        while (true) {
            println("Insert attempt $insertAttemptNumber")

            try {
                // Every attempt borrows a fresh connection, and use returns it to the pool even
                // when a statement throws.
                dataSource.connection.use { connection ->
                    connection.prepareStatement("BEGIN").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(2, 'test-2')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(4, 'test-4')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(6, 'test-6')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(8, 'test-8')").execute()
                    connection.prepareStatement("INSERT INTO test(id, message) VALUES(10, 'test-10')").execute()
                    connection.prepareStatement("COMMIT").execute()
                }

                println("Insert SUCCESS after (${System.currentTimeMillis() - insertStart}ms)!")
                // Only a successful commit ends the program, since the monitor loop never exits.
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
