/*
 * Jackson target for one User record; the field names must match the capitalised JSON keys
 * exactly, and timestamps stay strings until getFeature parses them.
 */
package norveDex.salesforce;

public class SalesforceUser {
    public String Id;
    public String Username;
    public String LastName;
    public String FirstName;
    public String Email;
    public String ProfileId;
    public String Department;
    public String Title;
    public String Division;
    public String UserType;
    public Boolean IsActive;
    public String CreatedDate;
    public String LastLoginDate;

}
