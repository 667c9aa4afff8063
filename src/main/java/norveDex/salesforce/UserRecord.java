/*
 * Holds the records array of a query response so that Jackson binds it to a list of users.
 */
package norveDex.salesforce;

import java.util.List;

public class UserRecord {
    private List<SalesforceUser> records;

    public List<SalesforceUser> getRecords() {
        return records;
    }

    public void setRecords(List<SalesforceUser> records) {
        this.records = records;
    }
}
