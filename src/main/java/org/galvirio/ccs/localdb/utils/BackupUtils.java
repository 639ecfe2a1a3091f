/*
 * Maintains time-range partitioning of the MySQL table ccs_rawData in the schema named by the last
 * path segment of the configured JDBC URL. main reads the existing partitions, infers weekly or
 * monthly granularity from their names and marks those older than the retention window. It then
 * walks period by period from the oldest row to some periods past the newest row to find
 * partitions that do not exist yet. Partitioning an unpartitioned table, creating missing
 * partitions and dropping old ones each happen only with their command-line flag; otherwise it
 * only prints advice. The two helpers move the shared Calendar in place, so the order of calls on
 * it matters.
 */
package org.galvirio.ccs.localdb.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class BackupUtils {

    // Regular partition names look like this: p02_2014 - the two-digit number
    // is the week of the year for weekly partitions or the month of the year
    // for monthly partitions, followed by an underscore and a 4-digit year.
    private static final Pattern PARTITION_PATTERN = Pattern.compile("p(\\d\\d)_(\\d\\d\\d\\d)");
    /**
     * The catch-all partition with VALUES LESS THAN MAXVALUE. It is the only name allowed besides
     * the pNN_YYYY form, and every new partition is split out of it.
     */
    private static final String FUTURE_PARTITION = "futurePartition";

    // both these values can be overriden using command line parameters
    private static final int PARTITIONS_TO_KEEP = 16;
    /**
     * Both counts are in weeks or in months, whichever granularity the existing partition names
     * show.
     */
    private static final int FUTURE_PARTITIONS = 12;

    /**
     * Inspects the partitions of the ccs_rawData table and, depending on the
     * command line options, partitions the table, creates the missing
     * partitions covering the data and the future, and removes old partitions.
     *
     * @throws java.sql.SQLException
     */
    public static void main(String[] args) throws SQLException, ParseException {

        // The properties file name can be replaced by a system property; only the
        // hibernate.connection url, username and password entries are read from it.
        String propertiesFile = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.localdb.database.connection.file", "statusPersister.properties");
        Properties p = BootstrapResourceUtils.getBootstrapProperties(propertiesFile);
        Options commandLineOptions = new Options();
        commandLineOptions.addOption("h", "help", false, "Print the help message");
        commandLineOptions.addOption("p", "partition_table", false, "Partition the table");
        commandLineOptions.addOption("c", "create_missing_partitions", false, "Create missing partitions");
        commandLineOptions.addOption("r", "remove_old_partitions", false, "Remove old partitions");
        commandLineOptions.addOption("pk", "partitions_to_keep", true, "Number of partitions to keep");
        commandLineOptions.getOption("partitions_to_keep").setArgName("PARTITIONS_TO_KEEP");
        commandLineOptions.addOption("fp", "future_partitions", true, "Number of partitions to create in the future");
        commandLineOptions.getOption("future_partitions").setArgName("FUTURE_PARTITIONS");
        commandLineOptions.addOption("s", "startime", true, "Provide a startime");
        commandLineOptions.getOption("startime").setArgName("STARTIME");
        CommandLineParser parser = new BasicParser();
        CommandLine line = parser.parse(commandLineOptions, args, false);

        if (line.hasOption("help")) {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            // Help is printed and main returns before any database connection is opened.
            formatter.printHelp(100, "SubsystemBoot", "", commandLineOptions, "", true);
            return;
        }

        Calendar cal = Calendar.getInstance();

        String[] connSplit = p.getProperty("hibernate.connection.url", "").split("/");
        String schemaName = connSplit[connSplit.length - 1];

        // get my connection
        try (Connection connection = DriverManager.getConnection(p.getProperty("hibernate.connection.url"), p.getProperty("hibernate.connection.username"), p.getProperty("hibernate.connection.password"))) {

            int partitionsToKeep = PARTITIONS_TO_KEEP;

            if (line.hasOption("partitions_to_keep")) {
                // A non-numeric value throws NumberFormatException here, before any table is
                // changed.
                partitionsToKeep = Integer.parseInt(line.getOptionValue("partitions_to_keep"));
            }
            int futurePartitions = FUTURE_PARTITIONS;

            if (line.hasOption("future_partitions")) {
                futurePartitions = Integer.parseInt(line.getOptionValue("future_partitions"));
            }
            System.out.println("*** Inspecting table ccs_rawData for schema " + schemaName);

            // get the current number of partitions for the database
            List<String> availablePartitions = new ArrayList<>();
            // Parallel lists indexed alike: the i-th entry of each describes the i-th entry of
            // availablePartitions.
            List<Long> rowsForPartitions = new ArrayList<>();
            List<Integer> yearForPartitions = new ArrayList<>();
            List<Integer> indexForPartitions = new ArrayList<>();
            // list of old partitions to remove
            List<String> removePartitions = new ArrayList<>();
            int maxIndex = -1;

            // For a table that is not partitioned, MySQL returns a single row with a null
            // PARTITION_NAME, which the loop below handles.
            PreparedStatement getPartitions = connection.prepareStatement("SELECT TABLE_NAME, PARTITION_NAME, TABLE_ROWS FROM INFORMATION_SCHEMA.PARTITIONS"
                    + " where table_name = 'ccs_rawData' and table_schema = ?;");
            getPartitions.setString(1, schemaName);
            try (ResultSet partitions = getPartitions.executeQuery()) {
                while (partitions.next()) {
                    String partitionName = partitions.getString("PARTITION_NAME");
                    long entries = partitions.getLong("TABLE_ROWS");
                    // the table is not partitioned
                    if (partitionName == null) {
                        System.out.println("The table is not partitioned and contains " + entries + " rows.");
                    } else {
                        availablePartitions.add(partitionName);
                        rowsForPartitions.add(entries);
                        // parse the partition name to get its index and year
                        Matcher m = PARTITION_PATTERN.matcher(partitionName);
                        boolean isFuturePartition = partitionName.equals(FUTURE_PARTITION);

                        // Any other name aborts the run before any change, since no start and end
                        // dates can be derived from it.
                        if (!m.matches() && !isFuturePartition) {
                            throw new RuntimeException("The current partition names must be chanaged. We suggest you un-partition the table and start from scratch.\n"
                                    + " To remove the partitioned table issue the command: "
                                    + "ALTER TABLE ccs_rawData REMOVE PARTITIONING;");
                        }
                        // futurePartition gets index -1 and year 0, so it never raises maxIndex
                        // and is skipped when dates are computed.
                        int index = isFuturePartition ? -1 : Integer.valueOf(m.group(1));
                        maxIndex = Math.max(index, maxIndex);
                        indexForPartitions.add(index);
                        yearForPartitions.add(isFuturePartition ? 0 : Integer.valueOf(m.group(2)));
                    }
                }
            }
            // an index above 12 can only be a week of the year
            boolean weeklyPartitions = maxIndex < 0 ? true : maxIndex > 12;
            // For example p14_2014 makes the table weekly, while p03_2014 and p11_2014 give a
            // maximum of 11 and make it monthly. With no indexed partition it defaults to weekly.
            if (weeklyPartitions) {
                getBeginningOfWeek(cal);
                cal.add(Calendar.WEEK_OF_YEAR, -1 * partitionsToKeep);
            } else {
                getBeginningOfMonth(cal);
                cal.add(Calendar.MONTH, -1 * partitionsToKeep);
            }
            // Cutoff for removal: with the default of 16 and weekly partitions it is the start of
            // the current week minus 16 weeks, so the current week and the 16 before it are kept.
            long removeBeforeMillis = cal.getTimeInMillis();
            if (availablePartitions.isEmpty()) {
                System.out.println("Table ccs_rawData is not partitioned. ");
                if (line.hasOption("partition_table")) {
                    System.out.println("Creating partitioning by range now.");
                    // All existing rows land in the single futurePartition. In the same run
                    // availablePartitions stays empty, so every period found below counts as
                    // missing and, with create_missing_partitions, is split out of it at once.
                    PreparedStatement initializePartitions = connection.prepareStatement("ALTER TABLE ccs_rawData partition by range (time) ("
                            + "  partition " + FUTURE_PARTITION + " values less than maxvalue)");
                    initializePartitions.executeUpdate();
                } else {
                    System.out.println("To partition the table by range re-run this program with the \"partition_table\" option.");
                }
                System.out.println();
            } else {

                long futurePartitionTime = -1;
                long futurePartitionRows = -1;

                for (int i = 0; i < availablePartitions.size(); ++i) {
                    String partitionName = availablePartitions.get(i);
                    // Clearing drops the fields left by the previous iteration, so the start is
                    // rebuilt only from the index and year set below.
                    cal.clear();
                    if (partitionName.equals(FUTURE_PARTITION)) {
                        futurePartitionRows = rowsForPartitions.get(i);
                    } else {

                        // compute the start and end of the partition from its index and year
                        int partitionIndex = indexForPartitions.get(i);

                        if (weeklyPartitions) {
                            cal.set(Calendar.WEEK_OF_YEAR, partitionIndex);
                        } else {
                            // Calendar months are zero-based, so p03 sets MARCH (2).
                            cal.set(Calendar.MONTH, partitionIndex - 1);
                        }
                        cal.set(Calendar.YEAR, yearForPartitions.get(i));

                        // For example, monthly p03_2014 spans 1 March 2014 00:00 to 1 April 2014
                        // 00:00. The helper leaves cal at the start, and the next line advances it
                        // by one period.
                        Date startPartition = weeklyPartitions ? getBeginningOfWeek(cal) : getBeginningOfMonth(cal);
                        cal.add(weeklyPartitions ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
                        Date endPartition = cal.getTime();

                        // The latest end over all dated partitions is where futurePartition
                        // begins.
                        futurePartitionTime = Math.max(futurePartitionTime, endPartition.getTime());
                        System.out.println("Partition " + partitionName + " with " + rowsForPartitions.get(i) + " rows \n "
                                + "\tStarting from " + startPartition + "(" + startPartition.getTime() + ") to " + endPartition + "(" + endPartition.getTime() + ")");
                        // A partition is a removal candidate when its start, not its end, lies
                        // before the cutoff.
                        if (startPartition.getTime() < removeBeforeMillis) {
                            System.out.println("\t--> Can be removed");
                            removePartitions.add(partitionName);
                        }
                        System.out.println();
                    }
                }
                cal.clear();
                cal.setTime(new Date(futurePartitionTime));
                Date startPartition = weeklyPartitions ? getBeginningOfWeek(cal) : getBeginningOfMonth(cal);

                System.out.println("Future Partition with " + futurePartitionRows + " rows \n "
                        + "\tStarting from " + startPartition + "(" + startPartition.getTime() + ") ");

            }
            // compute which weeks are in the table

            Date startOfFirstWeek = null;
            Date startOfLastWeek = null;
            Date startOfFirstMonth = null;
            Date startOfLastMonth = null;

            PreparedStatement getMinMaxTime = connection.prepareStatement("SELECT min(time) as minTime, max(time) as maxTime FROM ccs_rawData");
            try (ResultSet minMaxTime = getMinMaxTime.executeQuery()) {
                // The aggregate always returns one row; on an empty table getLong turns the NULL
                // min and max into 0.
                minMaxTime.next();
                long minTime = minMaxTime.getLong("minTime");
                long maxTime = minMaxTime.getLong("maxTime");

                if (line.hasOption("startime")) {
                    // With startime the range is one week from that value, for example
                    // 1000000000000 gives a maxTime of 1000604800000.
                    minTime = Long.parseLong(line.getOptionValue("startime"));
                    maxTime = minTime + 7 * 24 * 3600 * 1000L;
                }

                cal.setTimeInMillis(minTime);
                Date startDate = cal.getTime();

                // Read before the helper below moves cal, and used only for printing, with months
                // zero-based as Calendar gives them.
                int minWeekInYear = cal.get(Calendar.WEEK_OF_YEAR);
                int minMonthInYear = cal.get(Calendar.MONTH);
                int minYear = cal.get(Calendar.YEAR);
                if (weeklyPartitions) {
                    startOfFirstWeek = getBeginningOfWeek(cal);
                } else {
                    startOfFirstMonth = getBeginningOfMonth(cal);
                }
                cal.setTimeInMillis(maxTime);
                Date endDate = cal.getTime();

                int maxWeekInYear = cal.get(Calendar.WEEK_OF_YEAR);
                int maxMonthInYear = cal.get(Calendar.MONTH);
                int maxYear = cal.get(Calendar.YEAR);

                System.out.println("Table time period: " + startDate + " " + endDate);

                if (weeklyPartitions) {
                    System.out.println("Table weeks span: " + minWeekInYear + "(" + minYear + ") " + maxWeekInYear + "(" + maxYear + ") ");
                } else {
                    System.out.println("Table months span: " + minMonthInYear + "(" + minYear + ") " + maxMonthInYear + "(" + maxYear + ") ");
                }

                if (weeklyPartitions) {
                    // For example, a newest row in week 10 with the default of 12 moves cal to
                    // week 22. Its start is the exclusive limit of the loop below, so the last
                    // period checked is week 21.
                    cal.add(Calendar.WEEK_OF_YEAR, futurePartitions);

                    startOfLastWeek = getBeginningOfWeek(cal);
                    System.out.println("Partitions will be created up to : " + cal.get(Calendar.WEEK_OF_YEAR) + "(" + cal.get(Calendar.YEAR) + ")");
                } else {
                    cal.add(Calendar.MONTH, futurePartitions);

                    startOfLastMonth = getBeginningOfMonth(cal);
                    System.out.println("Partitions will be created up to : " + cal.get(Calendar.MONTH) + "(" + cal.get(Calendar.YEAR) + ")");
                }
            }
            // create all missing partitions
            int lastMonthId = 1000;
            // The 1000 sentinels lie above any real index, so the first period never triggers the
            // year bump.
            int lastWeekId = 1000;
            int lastYearId = 1000;

            boolean createMissingPartitions = line.hasOption("create_missing_partitions");
            List<MissingPartition> missingPartitionsList = new ArrayList<>();

            boolean missingPartitions = false;
            // Only the start and limit of the detected granularity were set above. Each pass names
            // one period, checks it against the existing partitions and moves on to that period's
            // end.
            for (Date partitionStart = weeklyPartitions ? startOfFirstWeek : startOfFirstMonth; partitionStart.getTime() < (weeklyPartitions ? startOfLastWeek.getTime() : startOfLastMonth.getTime());) {
                cal.setTime(partitionStart);
                // Both patterns give two digits, and MM is one-based unlike Calendar.MONTH, so
                // March formats as 03 to match PARTITION_PATTERN.
                SimpleDateFormat yearMonthFormat = weeklyPartitions ? new SimpleDateFormat("ww") : new SimpleDateFormat("MM");

                int week_of_year = cal.get(Calendar.WEEK_OF_YEAR);
                int month_of_year = cal.get(Calendar.MONTH);
                // A late-December week can be week 1 of the next year while YEAR still shows the old
                // year, so weeks take the year they are numbered in, for example p01_2015 for a week
                // starting in late December 2014.
                int year = weeklyPartitions ? cal.getWeekYear() : cal.get(Calendar.YEAR);
                // bump the year when the index wraps around within the same calendar year
                if (weeklyPartitions) {
                    // For example, after p52_2014 a period indexed 01 that still reports year 2014
                    // is named p01_2015.
                    if (week_of_year < lastWeekId && year == lastYearId) {
                        year = year + 1;
                    }
                } else {
                    if (month_of_year < lastMonthId && year == lastYearId) {
                        year = year + 1;
                    }
                }

                lastWeekId = week_of_year;
                lastMonthId = month_of_year;
                lastYearId = year;

                // For example, week 14 of 2014 becomes p14_2014.
                String partitionName = "p" + yearMonthFormat.format(partitionStart) + "_" + year;
                // advance one period to get the end of the partition
                cal.add(weeklyPartitions ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
                Date partitionEnd = cal.getTime();
                // remove both tests for existence and takes the name out of the list, so each
                // existing partition is matched at most once.
                if (!availablePartitions.remove(partitionName)) {
                    if (createMissingPartitions) {
                        // The period end becomes the partition's exclusive VALUES LESS THAN bound.
                        missingPartitionsList.add(new MissingPartition(partitionName, partitionEnd));
                    } else {
                        missingPartitions = true;
                        System.out.println("Missing " + partitionName + " " + partitionStart + " " + partitionEnd);
                    }
                }
                partitionStart = partitionEnd;
            }
            if (missingPartitions) {
                System.out.println("To create missing partition re-run this program with the \"create_missing_partitions\" option.");
            }
            System.out.println();

            // now create missing partitions
            if (createMissingPartitions && !missingPartitionsList.isEmpty()) {
                // One statement splits futurePartition into the missing ranges plus a new
                // futurePartition, for example partition p14_2014 values less than (end of week 14
                // in ms), and so on up to partition futurePartition values less than maxvalue.
                // Rows already stored move into their matching range. The ranges come in the
                // loop's chronological order, which range partitioning requires.
                String missingPartitionsCreationStr = "ALTER TABLE ccs_rawData    "
                        + " REORGANIZE PARTITION " + FUTURE_PARTITION + " INTO (";
                for (MissingPartition mp : missingPartitionsList) {
                    missingPartitionsCreationStr += "    partition " + mp.partitionName + " values less than (" + mp.partitionEnd.getTime() + "),";
                }
                missingPartitionsCreationStr += ""
                        + "    partition " + FUTURE_PARTITION + " VALUES LESS THAN maxvalue )";
                System.out.println("Creating partitions with statement: \n" + missingPartitionsCreationStr);
                PreparedStatement createPartition = connection.prepareStatement(missingPartitionsCreationStr);
                createPartition.executeUpdate();
            }

            // now remove old partitions 
            if (!removePartitions.isEmpty()) {
                // The removal list was fixed from the partitions present at the start, so
                // partitions just created are never in it.
                if (line.hasOption("remove_old_partitions")) {
                    for (String partitionToRemove : removePartitions) {

                        System.out.println("Removing partition " + partitionToRemove);
                        PreparedStatement deletePartition = connection.prepareStatement("ALTER TABLE ccs_rawData    "
                                + " DROP PARTITION " + partitionToRemove);
                        // Dropping a partition deletes its rows as well. A failing drop throws out
                        // of main, and the remaining drops are not attempted.
                        deletePartition.executeUpdate();

                    }
                } else {
                    System.out.println("To remove old partition re-run this program with the \"remove_old_partitions\" option.");
                }
            }
        }
    }

    /**
     * Pairs a missing partition's name with its exclusive upper bound; these are collected so that
     * all of them go into one REORGANIZE statement.
     */
    private static class MissingPartition {

        final String partitionName;
        final Date partitionEnd;

        MissingPartition(String partitionName, Date partitionEnd) {
            this.partitionName = partitionName;
            this.partitionEnd = partitionEnd;
        }
    }

    /**
     * Moves cal in place to midnight on the locale's first day of the current week and returns
     * that instant; callers rely on cal staying there afterwards.
     */
    private static Date getBeginningOfWeek(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.AM_PM);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        return cal.getTime();
    }

    /**
     * Moves cal in place to midnight on the first day of the current month and returns that
     * instant, leaving cal there as well.
     */
    private static Date getBeginningOfMonth(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.AM_PM);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Creates a table whose primary key is (id, TIME), the form MySQL requires if the table is
     * range-partitioned on TIME, with index names built from partitionName. The statement fails if
     * tableName already exists.
     */
    private static void backupPartition(Connection c, String partitionName, String tableName) throws SQLException {
        PreparedStatement backupPartition = c.prepareStatement("CREATE TABLE " + tableName + " ("
                + "id bigint NOT NULL AUTO_INCREMENT, "
                + "doubleData DOUBLE,"
                + "stringData VARCHAR(255),"
                + "TIME bigint NOT NULL,"
                + "dataDescId bigint,"
                + "PRIMARY KEY (id, TIME),"
                + "INDEX " + partitionName + "_time_i (TIME),"
                + "INDEX " + partitionName + "_dataDeId_i (dataDescId) )");
        backupPartition.executeUpdate();
    }
}
