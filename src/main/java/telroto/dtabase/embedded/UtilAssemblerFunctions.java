/*
 * Builds and tears down the table schema of an embedded Derby database named CustDB, opened with
 * create=true so an empty database is made on disk if none exists. cleanAll drops each table only
 * after every table that references it, and createAll creates them in the opposite order, then
 * seeds two placeholder rows. Each method opens and closes its own connection with fixed
 * credentials, so they share no state. A rebuild is cleanAll followed by createAll: createAll
 * fails on any table that already exists, and cleanAll stops at the first table that is missing.
 */
package telroto.dtabase.embedded;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds only static methods and no fields, so every call works straight against the database
 * files.
 */
public class UtilAssemblerFunctions {

    /**
     * Drops all seventeen tables created by createAll. A single exception whose message is the
     * table name is thrown at the first drop that fails. Tables dropped before that point stay
     * dropped, and tables after it are left in place.
     */
    public static void cleanAll() throws Exception{
        // Because of create=true, a missing database is created empty rather than refused, so the
        // first DROP then fails with the message moderatorvalue.
        Connection conn = DriverManager.getConnection("jdbc:derby:CustDB;create=true", "app", "app");
        Statement stmt=null;
        try{
            stmt = conn.createStatement();
         }catch(Exception ex){
              ex.printStackTrace();
              // The cause is only printed; the caller sees a new exception with no chained cause.
              throw new Exception("Connection refused");
         }




        // Worked case: if study is already gone, moderatorvalue through project are dropped, the
        // study drop fails, and moderator, longidgen, outcome, comparison, subgroup and topic
        // remain, with the message "study".
        try {
            try {
                // Goes first because it references moderator, study and longidgen, and Derby
                // refuses to drop a table that another table still references.
                stmt.execute("DROP TABLE moderatorvalue");
            } catch (Exception ex) {
                // The SQLException with the database's reason is discarded and only the table name
                // is kept.
                throw new Exception("moderatorvalue");
            }

            try {
                stmt.execute("DROP TABLE categoricaldefaultvalue");
            } catch (Exception ex) {
                throw new Exception("categoricaldefaultvalue");
            }

            try {
                // The branch tables are dropped from the deepest level up, outcomebranch,
                // timepointbranch, comparisonbranch, subgroupbranch, because each references the
                // one above it.
                stmt.execute("DROP TABLE outcomebranch");
            } catch (Exception ex) {
                throw new Exception("outcomebranch");
            }

            try {
                stmt.execute("DROP TABLE timepointbranch");
            } catch (Exception ex) {
                throw new Exception("timepointbranch");
            }

            try {
                stmt.execute("DROP TABLE comparisonbranch");
            } catch (Exception ex) {
                throw new Exception("comparisonbranch");
            }

            try {
                stmt.execute("DROP TABLE subgroupbranch");
            } catch (Exception ex) {
                throw new Exception("subgroupbranch");
            }

            try {
                stmt.execute("DROP TABLE moderatorlevel");
            } catch (Exception ex) {
                throw new Exception("moderatorlevel");
            }

            try {
                stmt.execute("DROP TABLE moderatorrecode");
            } catch (Exception ex) {
                throw new Exception("moderatorrecode");
            }

            try {
                stmt.execute("DROP TABLE preanalysis");
            } catch (Exception ex) {
                throw new Exception("preanalysis");
            }

            try {
                stmt.execute("DROP TABLE project");
            } catch (Exception ex) {
                throw new Exception("project");
            }

            try {
                // study can go only now that moderatorvalue, moderatorlevel and subgroupbranch,
                // which reference it, are gone.
                stmt.execute("DROP TABLE study");
            } catch (Exception ex) {
                throw new Exception("study");
            }
        
            try {
                stmt.execute("DROP TABLE moderator");
            } catch (Exception ex) {
                throw new Exception("moderator");
            }

            try {
                // longidgen waits until study and the four branch tables, whose ids reference it,
                // and moderatorvalue are dropped.
                stmt.execute("DROP TABLE longidgen");
            } catch (Exception ex) {
                throw new Exception("longidgen");
            }

            try {
                stmt.execute("DROP TABLE outcome");
            } catch (Exception ex) {
                throw new Exception("outcome");
            }

            try {
                stmt.execute("DROP TABLE comparison");
            } catch (Exception ex) {
                throw new Exception("comparison");
            }

            try {
                stmt.execute("DROP TABLE subgroup");
            } catch (Exception ex) {
                throw new Exception("subgroup");
            }

            try {
                // topic is last because study, subgroup, comparison, outcome, project, preanalysis
                // and moderator all reference it.
                stmt.execute("DROP TABLE topic");
            } catch (Exception ex) {
                throw new Exception("topic");
            }
        } finally {
            // Runs whether the drops succeed or throw, so the connection is released even when a
            // table-name exception leaves the block.
            conn.close();
        }
    }






    /**
     * Creates every table parents first, the reverse of the order in cleanAll. It fails if any
     * table already exists. The connection is closed on success and on an SQLException, and the
     * tables created before the failure remain.
     */
    public static void createAll() throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:derby:CustDB;create=true", "app", "app");

        Statement stmt=null;
        try{
            stmt = conn.createStatement();
         }catch(Exception ex){
              ex.printStackTrace();
              throw new Exception("Connection refused");
         }


        try {
            // longidgen supplies ids for study, the branch tables and moderatorvalue. Its identity
            // starts at 1 and steps by 1, and "by default" still lets an insert give an explicit
            // id. A row here must exist before any row that uses its id.
            stmt.execute("CREATE TABLE longidgen ( id bigint primary key generated by default as identity (START WITH 1, INCREMENT BY 1))");
            // topic ids are not generated, so the caller supplies them.
            stmt.execute("CREATE TABLE topic (id bigint primary key, lastmodify BIGINT, name VARCHAR(255), topictype int, preanalysis VARCHAR(32640), status VARCHAR(50), description VARCHAR(255), note VARCHAR(255), version int)");
            // The study id is both primary key and a foreign key to longidgen, so deleting that
            // longidgen row cascades to the study and on to the rows that reference the study.
            stmt.execute("CREATE TABLE study ( id BIGINT REFERENCES longidgen ON DELETE CASCADE ON UPDATE RESTRICT " +
                    ", name VARCHAR(255) " +
                    ", description VARCHAR(255) " +
                    ", note VARCHAR(255) " +
                    ", topic_id bigint CONSTRAINT studytopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT"+
                    ", primary key (id))");
            // subgroup, comparison, outcome, project, preanalysis and moderator use int keys
            // chosen by the caller, not longidgen ids, and each is removed with its topic through
            // the cascade.
            stmt.execute("CREATE TABLE subgroup ( id int primary key " +
                    ", name VARCHAR(255) " +
                    ", description VARCHAR(255) " +
                    ", note VARCHAR(255) " +
                    ", topic_id bigint CONSTRAINT subgrouptopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT)");

            stmt.execute("CREATE TABLE comparison ( id int primary key " +
                    ", name VARCHAR(255) " +
                    ", description VARCHAR(255) " +
                    ", note VARCHAR(255) " +
                    ", topic_id bigint CONSTRAINT comparisontopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT)");
            stmt.execute("CREATE TABLE outcome ( id int primary key" +
                    ", name VARCHAR(255) " +
                    ", description VARCHAR(255) " +
                    ", note VARCHAR(255) " +
                    ", groupa VARCHAR(255) " +
                    ", groupb VARCHAR(255) " +
                    ", event VARCHAR(255) " +
                    ", nonevent VARCHAR(255) " +
                    ", topic_id bigint CONSTRAINT outcometopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT)");
            stmt.execute("CREATE TABLE project ( id int primary key " +
                    ", name VARCHAR(255)" +
                    ", description VARCHAR(255)" +
                    ", note VARCHAR(255)" +
                    ", filter VARCHAR(8192)" +
                    ", topic_id bigint CONSTRAINT projecttopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT)");

            stmt.execute("CREATE TABLE preanalysis ( id int primary key " +
                    ", name VARCHAR(255)" +
                    ", description VARCHAR(255)" +
                    ", note VARCHAR(255)" +
                    ", filter VARCHAR(8192)" +
                    ", topic_id bigint CONSTRAINT preanalysistopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT)");

            stmt.execute("CREATE TABLE moderator ( id int primary key" +
                    ", name VARCHAR(255) " +
                    ", description VARCHAR(255) " +
                    ", moderatortype INT " +
                    ", defvalues VARCHAR(4080) " +
                    ", note VARCHAR(255)"+
                    ", systemlevel VARCHAR(50)" +
                    ", topic_id bigint CONSTRAINT moderatortopic_foreign_key REFERENCES topic ON DELETE CASCADE ON UPDATE RESTRICT)");
            // The composite key allows at most one moderatorlevel row for each moderator and study
            // pair.
            stmt.execute("CREATE TABLE moderatorlevel ( moderator_id int REFERENCES moderator ON DELETE CASCADE ON UPDATE RESTRICT" +
                    ", study_id BIGINT REFERENCES study ON DELETE CASCADE ON UPDATE RESTRICT " +
                    ", moderatorlevel INT " +
                    ", primary key (moderator_id, study_id))");
            // Starts the chain subgroupbranch, comparisonbranch, timepointbranch, outcomebranch,
            // in which each level references the one before with cascading deletes. Deleting a
            // study therefore removes its subgroup branches and, in turn, every branch row beneath
            // them.
            stmt.execute("CREATE TABLE subgroupbranch ( id BIGINT REFERENCES longidgen ON DELETE CASCADE ON UPDATE RESTRICT  " +
                    ", study_id bigint CONSTRAINT subgroupbranch_study_foreign_key REFERENCES study ON DELETE CASCADE ON UPDATE RESTRICT "+
                    ", subgroup_id int CONSTRAINT subgroupbranch_subgroup_foreign_key REFERENCES subgroup ON DELETE CASCADE ON UPDATE RESTRICT" +
                    ", primary key (id))");
            stmt.execute("CREATE TABLE comparisonbranch ( id BIGINT REFERENCES longidgen ON DELETE CASCADE ON UPDATE RESTRICT " +
                    ", comparison_id int CONSTRAINT comparisonbranch_comparison_foreign_key REFERENCES comparison ON DELETE CASCADE ON UPDATE RESTRICT"+
                    ", subgroupbranch_id BIGINT CONSTRAINT comparisonbranch_subgroupbranch_foreign_key REFERENCES subgroupbranch ON DELETE CASCADE ON UPDATE RESTRICT" +
                    ", primary key (id))");
            // timepoint_id has no foreign key, unlike the other branch parent columns.
            stmt.execute("CREATE TABLE timepointbranch ( id BIGINT REFERENCES longidgen ON DELETE CASCADE ON UPDATE RESTRICT " +
                    ", timepoint_id int " +
                    ", comparisonbranch_id BIGINT CONSTRAINT timepointbranch_comparisonbranch_foreign_key REFERENCES comparisonbranch ON DELETE CASCADE ON UPDATE RESTRICT" +
                    ", primary key (id))");
            stmt.execute("CREATE TABLE outcomebranch ( id BIGINT REFERENCES longidgen ON DELETE CASCADE ON UPDATE RESTRICT  " +
                    ", outcome_id int CONSTRAINT outcomebranch_outcome_foreign_key REFERENCES outcome ON DELETE CASCADE ON UPDATE RESTRICT" +

                    ", effectsizevalue VARCHAR(16384)" +

                    ", timepointbranch_id BIGINT CONSTRAINT outcomebranch_timepointbranch_foreign_key REFERENCES timepointbranch ON DELETE CASCADE ON UPDATE RESTRICT" +
                    ", primary key (id))");

            stmt.execute("CREATE TABLE moderatorrecode ( id BIGINT primary key "+
                    ", name VARCHAR(255) "+
                    ", moderatorRecodingMachine VARCHAR(16320) "+
                    ", description VARCHAR(255) "+
                    ", note VARCHAR(255) "+
                    ", moderator_id int CONSTRAINT moderatorrecode_moderator_foreign_key REFERENCES moderator ON DELETE CASCADE ON UPDATE RESTRICT)");

            // The values are positional: id -1, name, empty description and note, and a null
            // topic_id, which the foreign key allows. The result is a row that belongs to no topic
            // and is not removed when a topic is deleted. These inserts need subgroup and
            // comparison to exist already, which is why they follow those CREATE statements.
            stmt.execute("insert into subgroup values(-1,'* No-subgroup','','',null)");
            stmt.execute("insert into comparison values(-1,'* No-comparison','','',null)");

            // The key allows one row per moderator, study and longidgen triple. Deleting any of
            // the three parents removes the row.
            stmt.execute("CREATE TABLE moderatorvalue ( moderator_id int REFERENCES moderator ON DELETE CASCADE ON UPDATE RESTRICT " +
                    ", study_id BIGINT REFERENCES study ON DELETE CASCADE ON UPDATE RESTRICT "+
                    ",  longidgen_id BIGINT REFERENCES longidgen ON DELETE CASCADE ON UPDATE RESTRICT "+
                    ", moderatortype int"+
                    ", categoricalvalue VARCHAR(1024)"+



                    ", integervalue int"+
                    ", continuousvalue double"+


                    ", note VARCHAR(255)"+
                    ", primary key (moderator_id, study_id, longidgen_id) )");

            stmt.execute("CREATE TABLE categoricaldefaultvalue ( id BIGINT primary key"+
                    ", modvalue VARCHAR(255)"+

                    ", moderator_id int CONSTRAINT moderatorcategoricaldefvalues_foreign_key REFERENCES moderator ON DELETE CASCADE ON UPDATE RESTRICT)");



            // The statement is closed only on this success path; on failure only the connection is
            // closed.
            stmt.close();
            conn.close();
        } catch (SQLException ex) {
            conn.close();
            // The original SQLException is rethrown unchanged, so the caller gets Derby's message
            // for the statement that failed.
            throw ex;
        }
    }
}
