/*
 * Exercises UtilAssemblerFunctions against a live embedded Derby CustDB. Each test starts by
 * dropping every table through cleanAll, then checks the tables, sentinel rows and constraints
 * that createAll leaves. The helpers open fresh connections with create=true, so the database
 * itself always exists. openConnections reads Derby's transaction diagnostics before and after a
 * call, which shows whether createAll and cleanAll close their connections even when they fail.
 */
package telroto.dtabase.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against a real embedded CustDB, which the build puts under target/ (derby.system.home). */
class UtilAssemblerFunctionsTest {

    /**
     * These are the seventeen tables createAll must produce, in upper case because Derby stores
     * unquoted identifiers that way, while the SQL below uses lower case.
     */
    private static final Set<String> TABLES = Set.of("LONGIDGEN", "TOPIC", "STUDY", "SUBGROUP", "COMPARISON",
            "OUTCOME", "PROJECT", "PREANALYSIS", "MODERATOR", "MODERATORLEVEL", "SUBGROUPBRANCH", "COMPARISONBRANCH",
            "TIMEPOINTBRANCH", "OUTCOMEBRANCH", "MODERATORRECODE", "MODERATORVALUE", "CATEGORICALDEFAULTVALUE");

    /** Each test starts on a database without the tables; cleanAll throws when there are none. */
    @BeforeEach
    void dropTables() {
        // Swallowing the exception lets a brand-new database, or one a test already emptied, still
        // reach the test body.
        try {
            UtilAssemblerFunctions.cleanAll();
        } catch (Exception noTables) {
            // already without the tables
        }
    }

    private static Connection connect() throws SQLException {
        // create=true builds CustDB on first use, so the helpers work before createAll has ever
        // run.
        return DriverManager.getConnection("jdbc:derby:CustDB;create=true", "app", "app");
    }

    private static Set<String> tablesInApp() throws SQLException {
        Set<String> names = new TreeSet<>();
        try (Connection conn = connect();
             ResultSet tables = conn.getMetaData().getTables(null, "APP", "%", new String[] {"TABLE"})) {
            while (tables.next()) {
                names.add(tables.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    /** Counts the open connections, this one's own included: each holds a user transaction. */
    private static long openConnections() throws SQLException {
        try (Connection conn = connect()) {
            // This connection's own transaction is counted on both sides of a comparison. For
            // example, 2 before and 2 after means the call in between left nothing open.
            return count(conn, "SELECT COUNT(*) FROM SYSCS_DIAG.TRANSACTION_TABLE WHERE type = ?", "UserTransaction");
        }
    }

    private static long count(Connection conn, String sql, Object value) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement(sql)) {
            query.setObject(1, value);
            try (ResultSet rows = query.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next() needs no check.
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    private static void update(Connection conn, String sql, long... values) throws SQLException {
        try (PreparedStatement update = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                update.setLong(i + 1, values[i]);
            }
            update.executeUpdate();
        }
    }

    @Test
    void createAllMakesTheSchemaWithItsSentinelsAndRefusesASecondTime() throws Exception {
        long open = openConnections();
        UtilAssemblerFunctions.createAll();

        assertEquals(open, openConnections());
        assertEquals(new TreeSet<>(TABLES), tablesInApp());
        try (Connection conn = connect()) {
            // createAll must have inserted a row with id -1 and no topic in both subgroup and
            // comparison. The branch rows below point at these rows.
            assertEquals(1, count(conn, "SELECT COUNT(*) FROM subgroup WHERE id = ? AND topic_id IS NULL", -1));
            assertEquals(1, count(conn, "SELECT COUNT(*) FROM comparison WHERE id = ? AND topic_id IS NULL", -1));
        }
        // A second createAll fails because the tables already exist.
        assertThrows(SQLException.class, UtilAssemblerFunctions::createAll);
    }

    @Test
    void cleanAllDropsEveryTable() throws Exception {
        UtilAssemblerFunctions.createAll();

        UtilAssemblerFunctions.cleanAll();

        assertEquals(Set.of(), tablesInApp());
    }

    @Test
    void cleanAllWithoutTablesNamesTheFirstTableItCouldNotDropAndClosesItsConnection() throws Exception {
        long open = openConnections();
        Exception ex = assertThrows(Exception.class, UtilAssemblerFunctions::cleanAll);

        // The message names the first table cleanAll failed to drop, which on an empty schema is
        // moderatorvalue.
        assertEquals("moderatorvalue", ex.getMessage());
        // An equal count shows cleanAll closed its connection even though it threw.
        assertEquals(open, openConnections());
    }

    @Test
    void studyNeedsItsLongidgenRowAndTopicDeleteCascadesDownTheBranchChain() throws Exception {
        UtilAssemblerFunctions.createAll();
        try (Connection conn = connect()) {
            update(conn, "INSERT INTO topic (id) VALUES (?)", 1);
            SQLException orphan = assertThrows(SQLException.class,
                    () -> update(conn, "INSERT INTO study (id, topic_id) VALUES (?, ?)", 1, 1));
            // SQLState 23503 is a foreign key violation. Topic 1 exists, so the missing longidgen
            // row for study id 1 is what rejects this insert.
            assertEquals("23503", orphan.getSQLState());

            // Ids 1 to 5 are entered in longidgen, one for the study and one for each branch row
            // inserted below.
            for (long id = 1; id <= 5; id++) {
                update(conn, "INSERT INTO longidgen (id) VALUES (?)", id);
            }
            update(conn, "INSERT INTO study (id, topic_id) VALUES (?, ?)", 1, 1);
            update(conn, "INSERT INTO subgroupbranch (id, study_id, subgroup_id) VALUES (?, ?, ?)", 2, 1, -1);
            update(conn, "INSERT INTO comparisonbranch (id, comparison_id, subgroupbranch_id) VALUES (?, ?, ?)", 3, -1, 2);
            update(conn, "INSERT INTO timepointbranch (id, timepoint_id, comparisonbranch_id) VALUES (?, ?, ?)", 4, 7, 3);
            update(conn, "INSERT INTO outcomebranch (id, timepointbranch_id) VALUES (?, ?)", 5, 4);

            // Each row above references the previous one, so this single delete has to cascade
            // down the whole chain from study to outcomebranch.
            update(conn, "DELETE FROM topic WHERE id = ?", 1);

            for (String table : new String[] {"study", "subgroupbranch", "comparisonbranch", "timepointbranch", "outcomebranch"}) {
                // The id >= 1 filter leaves out the -1 sentinels, and passing the table name as
                // the message identifies any table that still holds rows.
                assertEquals(0, count(conn, "SELECT COUNT(*) FROM " + table + " WHERE id >= ?", 1), table);
            }
            // The sentinel subgroup survives, so the cascade removes the branch that pointed at
            // it, not the subgroup row itself.
            assertEquals(1, count(conn, "SELECT COUNT(*) FROM subgroup WHERE id = ?", -1));
        }
    }
}
