package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens the one Persistence of the library on the JDBC URL of the system property
 * ads.credentials.db.url (default: an in-memory H2 database) and loads schema.sql into it.
 */
public class DBHandler {

    public static final String DB_URL_PROPERTY = "ads.credentials.db.url";
    private static final String DEFAULT_DB_URL = "jdbc:h2:mem:adscredentials;DB_CLOSE_DELAY=-1";

    private static Persistence persistence = null;

    public static synchronized Persistence getPersistenceObject() {
        if (persistence == null) {
            try {
                Connection connection = DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL));
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                }
                persistence = new Persistence(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not open the credentials database :: " + e.getMessage(), e);
            }
        }
        return persistence;
    }

    public static Persistence getPersistence() {
        return getPersistenceObject();
    }
}
