/*
 * Applies the database migrations from the command line, ignoring any arguments.
 */
package alvevio;

public class Fly {
	public static void main(String args[]) {
	    FlywayMigration.migrateDatabase();
	}
}
