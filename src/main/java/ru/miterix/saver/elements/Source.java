/*
 * Holds one source record in plain mutable fields with matching getters and setters and no
 * validation. A new instance has Name null, Category -1 and every numeric field 0.
 */
package ru.miterix.saver.elements;

public class Source{

    private int ID = 0;
    private String Name = null;

    /*-1 - Uninitialized
      0 - Expenses
      1 - Incomes*/
    private int Category = -1;
    private long StartSum = 0;
    private long AddingDate = 0;
    private long CurrentSum = 0;

    public void setID(int _ID) {
        this.ID = _ID;
    }

    public void setName(String COLUMN_NAME) {
        this.Name = COLUMN_NAME;
    }

    /**
     * Stored as given, with no check against the -1, 0, 1 codes above.
     */
    public void setCategory(int COLUMN_CATEGORY) {
        this.Category = COLUMN_CATEGORY;
    }

    public void setStartSum(long COLUMN_START_SUM) {
        this.StartSum = COLUMN_START_SUM;
    }

    public void setAddingDate(long COLUMN_ADDING_DATE) {
        this.AddingDate = COLUMN_ADDING_DATE;
    }

    /**
     * CurrentSum is set on its own; nothing here derives it from StartSum.
     */
    public void setCurrentSum(long CURRENT_SUM) {
        this.CurrentSum = CURRENT_SUM;
    }

    public int getID() {
        return this.ID;
    }

    public String getName() {
        return this.Name;
    }

    public int getCategory() {
        return this.Category;
    }

    public long getStartSum() {
        return this.StartSum;
    }

    public long getAddingDate() {
        return this.AddingDate;
    }

    public long getCurrentSum() {
        return this.CurrentSum;
    }
}
