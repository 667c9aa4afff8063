/*
 * Opens the CADENAS SQLite usage database at a given file path through Spring's JdbcTemplate. It
 * returns the usage rows newer than a given ID as CadenasLicenseUsage beans, in ascending ID
 * order.
 */
package norveDex.cadenas;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class CadenasDatabase {
    
    private static final Logger logger = LoggerFactory.getLogger(CadenasDatabase.class);
    
    private final JdbcTemplate jdbcTemplate;
    
    public CadenasDatabase(String dbPath) {
        this.jdbcTemplate = new JdbcTemplate(createDataSource(dbPath));
    }
    
    private DataSource createDataSource(String dbPath) {
        // DriverManagerDataSource opens a fresh connection for each query instead of pooling them.
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("org.sqlite.JDBC");
        dataSource.setUrl("jdbc:sqlite:" + dbPath);
        return dataSource;
    }
    
    public List<CadenasLicenseUsage> queryUsage(int lastId) {
        String sql = "SELECT * FROM USAGE WHERE ID > ? ORDER BY ID ASC";
        
        // BeanPropertyRowMapper fills each bean by matching column names to its properties, for
        // example column LPROD to setLPROD. The ascending order lets callers treat the last row as
        // the highest ID.
        List<CadenasLicenseUsage> results = this.jdbcTemplate.query(
            sql,
            new BeanPropertyRowMapper<>(CadenasLicenseUsage.class),
            lastId
        );
        
        logger.info("Retrieved {} license usage records from CADENAS database", results.size());
        return results;
    }
}
