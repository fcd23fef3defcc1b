package com.dalretec.jdbc.mysqlbase;

import com.dalretec.jdbc.extensions.DDBulkLoad;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The connection's bulk load (DDBulkLoadFactory): BulkLoader fed from a CSV file or a result set.
 * A CSV file is also the file that BulkLoader copies its failed records from to the bad rows file.
 */
public class DriverBulkLoad extends BulkLoader implements DDBulkLoad
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DriverBulkLoad(BaseConnection connection)
    {
        super(connection);
    }

    public long load(String csvFileName) throws SQLException
    {
        CsvRowSource rows;
        try
        {
            rows = new CsvRowSource(new FileReader(csvFileName));
        }
        catch (IOException e)
        {
            // A missing or unreadable file fails here, before the source or the bad rows file is
            // set.
            throw connection.getExceptions().wrap(e);
        }
        setSource(rows);
        // The CSV path is handed on as well, so that BulkLoader can copy failed records out of it.
        setBadRowsFile(new File(csvFileName));
        try
        {
            return load();
        }
        finally
        {
            // These run even when load throws, so the reader is closed and the loader keeps no
            // source or file from this call.
            rows.close();
            setSource(null);
            setBadRowsFile(null);
        }
    }

    public long load(ResultSet resultSet) throws SQLException
    {
        setSource(new ResultSetRowSource(resultSet));
        try
        {
            return load();
        }
        finally
        {
            // The source is cleared whether or not the load succeeds.
            setSource(null);
        }
    }
}
