/*
 * Jackson-bound user of an FVA license record; toGeneric gives the user holding one seat on the
 * named computer.
 */
package norveDex.fva;

import project.unifiedXml.User;

public class FVAUser {

    String userName;

    String computerName;

    public User toGeneric() {
        User user = new User();
        user.setName(this.userName);
        user.setWorkstation(this.computerName);
        user.setNumberOfLics(1);
        return user;
    }
}
