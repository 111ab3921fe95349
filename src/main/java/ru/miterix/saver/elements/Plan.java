/*
 * Holds one plan record in plain mutable fields, read and written through matching getters and
 * setters with no validation. A new instance has ID and Operation_ID 0, Sum 0, Name null and
 * Category -1.
 */
package ru.miterix.saver.elements;

public class Plan {

    private int ID = 0;
    private String Name = null;

    /*-1 - Uninitialized
      0 - Expenses
      1 - Incomes*/
    private int Category = -1;
    private long Sum = 0;
    private int Operation_ID = 0;

    public void setID(int _ID) {
        this.ID = _ID;
    }

    public void setName(String COLUMN_NAME) {
        this.Name = COLUMN_NAME;
    }

    /**
     * Any int is stored as given; nothing here keeps it within the -1, 0, 1 codes above.
     */
    public void setCategory(int COLUMN_CATEGORY) {
        this.Category = COLUMN_CATEGORY;
    }

    public void setSum(long COLUMN_SUM) {
        this.Sum = COLUMN_SUM;
    }

    public void setOperation_ID(int COLUMN_OPERATION_ID) {
        this.Operation_ID = COLUMN_OPERATION_ID;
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

    public long getSum() {
        return this.Sum;
    }

    public int getOperation_ID() {
        return this.Operation_ID;
    }

}
