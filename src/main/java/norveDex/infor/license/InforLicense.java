/*
 * Base for license entries; an entry counts as active only when editState equals "active" exactly.
 */
package norveDex.infor.license;

public abstract class InforLicense {
    public abstract String getEditState();
    public abstract String getEndDate();
    public abstract int getTotals();

    public boolean isActive() {
        return "active".equals(getEditState());
    }
}
