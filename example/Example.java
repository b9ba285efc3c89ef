/*
 * Takes one command argument, runs the matching UtilAssemblerFunctions call and reports how it
 * went, then opens CustDB through embedded Derby and prints every table name in schema APP.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import telroto.dtabase.embedded.UtilAssemblerFunctions;

/** Runs createAll or cleanAll on CustDB in the working folder, then lists the tables of schema APP. */
public class Example {
    public static void main(String[] args) throws Exception {
        // Any argument count other than one gives an empty command, which falls to the usage
        // branch.
        String command = args.length == 1 ? args[0] : "";
        try {
            switch (command) {
                case "create" -> UtilAssemblerFunctions.createAll();
                case "clean" -> UtilAssemblerFunctions.cleanAll();
                default -> {
                    System.out.println("usage: Example create|clean");
                    return;
                }
            }
            System.out.println(command + ": succeeded");
        } catch (Exception ex) {
            // The failure is printed, not rethrown, so the listing below still shows what the call
            // left behind.
            System.out.println(command + " failed: " + ex.getMessage());
        }
        // Without create=true, Derby throws here when CustDB does not exist yet.
        try (Connection conn = DriverManager.getConnection("jdbc:derby:CustDB", "app", "app");
             ResultSet tables = conn.getMetaData().getTables(null, "APP", "%", new String[] {"TABLE"})) {
            System.out.println("tables in APP:");
            while (tables.next()) {
                System.out.println("  " + tables.getString("TABLE_NAME"));
            }
        }
    }
}
