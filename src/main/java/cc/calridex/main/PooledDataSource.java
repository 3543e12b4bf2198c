package cc.calridex.main;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the MySQL connection settings and one shared pooled DataSource that is built on first use
 * and cleared on shutdown.
 */
public class PooledDataSource {
      private static final Logger LOGGER = LoggerFactory.getLogger(PooledDataSource.class);
      
      /**
       * These settings are public and mutable, but they are only read when the pool is built, so
       * changing them after the first instance() call does not affect the shared DataSource.
       */
      public static String DATASOURCE_HOST  = "localhost";    
      public static String DATASOURCE_PORT = "3407";
      public static String DATASOURCE_DB   = "tcw_work";  
      public static String DB_USERNAME     = "tcw";    
      public static String DB_PASSWORD= "CHANGE_ME";  
      
      private static DataSource singleton= null;
             
      /**
       * Returns the shared DataSource, creating it on first use.
       * @return a configured DataSource pointing at the MySQL database.
       */
      public static DataSource instance() {
        if( singleton== null ) {
          singleton= setupDataSource( getDataSourceUri() );
        }
        return singleton;
      }
      
      private PooledDataSource() {}
      
      /**
       * Builds the JDBC URI from the configured host, port and database.
       * @return the DataSource URI to use.
       */
      public static String getDataSourceUri () 
      {
        return "jdbc:mysql://"+DATASOURCE_HOST+":"+DATASOURCE_PORT+"/"+DATASOURCE_DB;
      }
      
      /**
       * Setup a DataSource using a pool of connections. Connections are created and 
       * pulled from the pool upon first request.
       * 
       * @param connectURI driver-dependent URI for the database.
       * @return DataSource implementation ready for use.
       */
      public static DataSource setupDataSource(String connectURI) 
      {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        ds.setUsername(DB_USERNAME);
        ds.setPassword(DB_PASSWORD);
        ds.setUrl(connectURI);
        return ds;
      }
      
      /**
       * @param ds DataSource created with {@link #setupDataSource(String)}.
       */
      public static void printDataSourceStats(DataSource ds) 
      {
        // ds must be a BasicDataSource, or this cast throws ClassCastException.
        BasicDataSource bds = (BasicDataSource) ds;
        LOGGER.debug("NumActive: " + bds.getNumActive());
        LOGGER.debug("NumIdle: " + bds.getNumIdle());
      }
      
      /**
       * Initiates shutdown of the BasicDataSource.
       */
      public static void shutdownDataSource(DataSource ds) throws SQLException 
      {
          try 
          {
            BasicDataSource bds = (BasicDataSource) ds;
            bds.close();
            // The reference is cleared whether or not close() succeeds, so the next instance()
            // call builds a new pool rather than returning a closed one.
            singleton= null;
          } 
          catch(SQLException e) 
          {
              singleton= null;
              throw e;
          }
      }
}
